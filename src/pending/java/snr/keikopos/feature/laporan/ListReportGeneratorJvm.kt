package snr.keikopos.feature.laporan

actual fun formatReportNumber(value: Double): String {
    val format = java.text.NumberFormat.getNumberInstance(java.util.Locale("id", "ID"))
    format.minimumFractionDigits = 0
    format.maximumFractionDigits = 0

    // Converting to Long truncates toward zero before formatting, so 1234.9 prints as 1.234 with
    // Indonesian grouping.
    return format.format(value.toLong())
}
