package snr.keikopos.feature.laporan

/**
 * Table report content; optional parts default to empty, so a report may carry only a title.
 */
data class ListReportData(
    val title: String,
    val subtitle: String = "",
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val footers: List<String> = emptyList(),
    val groups: List<ReportGroup> = emptyList()
)

/** A titled block of rows under the report's headers, with its own total line. */
data class ReportGroup(
    val title: String,
    val rows: List<List<String>> = emptyList(),
    val footers: List<String> = emptyList()
)
