package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

// Selecting a report clears previous filter choices and opens the filter dialog.
private fun onReportSelected(
    selectedReport: MutableState<String>,
    filterConfig: MutableState<FilterConfig>,
    selectedSupplierNama: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedUserId: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    reportName: String,
) {
    // Every supplier, customer, item and user choice is cleared, in both name and id, so filters
    // from the last report do not carry over. The old viewer URL is dropped before the dialog
    // opens.
    selectedReport.value = reportName
    filterConfig.value = getFilterConfig(reportName)
    selectedSupplierNama.value = ""
    selectedCustomerNama.value = ""
    selectedBarangNama.value = ""
    selectedSupplier.value = ""
    selectedCustomer.value = ""
    selectedBarang.value = ""
    selectedUserId.value = ""
    reportUrl.value = ""
    showViewer.value = false
    showDialog.value = true
}

private fun onDariChanged(dari: MutableState<String>, value: String) {
    dari.value = value
}

// A date without time gets the end of that day.
private fun onSampaiChanged(sampai: MutableState<String>, value: String) {
    // A value that already has a space is taken to include a time and is kept as it is.
    sampai.value = if (value.contains(" ")) value else "$value 23:59:59"
}

private fun onJenisSelected(selectedJenis: MutableState<String>, value: String) {
    selectedJenis.value = value
}

private fun onLokasiSelected(selectedLokasi: MutableState<String>, value: String) {
    selectedLokasi.value = value
}

private fun onSortSelected(selectedSort: MutableState<String>, value: String) {
    selectedSort.value = value
}

private fun onUserIdSelected(selectedUserId: MutableState<String>, value: String) {
    selectedUserId.value = value
}

private fun onExport(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    fileDownloader: FileDownloader,
    selectedReport: MutableState<String>,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    repositorySwitcher: RepositorySwitcher,
    selectedJenis: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedBarang: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    selectedCustomer: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedSort: MutableState<String>,
    selectedLokasi: MutableState<String>,
    type: String,
) {
    logToFile(selectedReport.value, "Export=" + type + " dari=" + dari.value + " sampai=" + sampai.value)

    // Non-HTML exports of the product list are built locally and named with only today's date,
    // because this report is not tied to the dari/sampai range. HTML falls through to the server
    // viewer route.
    if (selectedReport.value == "Daftar Produk" && type != "HTML") {
        val safeName = selectedReport.value.replace(" ", "_")
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        val fileName = (safeName + "_" + now).replace(":", "-").replace(" ", "_")
        scope.launch {
            exportDaftarProduk(repositorySwitcher, type, fileName, fileDownloader, selectedJenis, selectedSupplier, selectedBarang, selectedReport, reportUrl, showViewer)
        }
        // The dialog closes at once, while the launched export keeps running in the scope.
        showDialog.value = false
        return
    }

    val salesReportLevel = when (selectedReport.value) {
        "Sales Sumaries BKP/NonBKP" -> SalesSummaryLevel.BKP_NON_BKP
        "Sales Sumaries NoDetail" -> SalesSummaryLevel.NO_DETAIL
        "Sales Sumaries With Detail" -> SalesSummaryLevel.WITH_DETAIL
        "Sales Sumaries" -> SalesSummaryLevel.SUMMARY
        "Sales Sumaries WIth More Detail" -> SalesSummaryLevel.MORE_DETAIL
        else -> null
    }
    // The sales summary titles must match exactly, including their spelling and capitalisation.
    // Any other title gives a null level and moves on to the group-by check.
    if (salesReportLevel != null && type != "HTML") {
        val safeName = selectedReport.value.replace(" ", "_")
        // Colons and spaces are replaced so the name is a valid file name. "2024-01-01 00:00:00"
        // becomes "2024-01-01_00-00-00".
        val fileName = (safeName + "_" + dari.value + "_" + sampai.value).replace(":", "-").replace(" ", "_")
        scope.launch {
            exportSalesSummary(salesReportLevel, type, fileName, fileDownloader, dari, sampai, selectedCustomer, selectedUserId, selectedBarang, selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    val groupByType = when (selectedReport.value) {
        "Group By Barang" -> SalesGroupBy.BARANG
        "Cara Bayar" -> SalesGroupBy.CARA_BAYAR
        "Group By Customer" -> SalesGroupBy.CUSTOMER
        "Top Sales" -> SalesGroupBy.TOP_SALES
        "Sales & Stock" -> SalesGroupBy.SALES_STOCK
        "Sales Users" -> SalesGroupBy.SALES_USERS
        else -> null
    }
    if (groupByType != null && type != "HTML") {
        val safeName = selectedReport.value.replace(" ", "_")
        val fileName = (safeName + "_" + dari.value + "_" + sampai.value).replace(":", "-").replace(" ", "_")
        scope.launch {
            exportSalesGroupBy(groupByType, type, fileName, fileDownloader, dari, sampai, selectedCustomer, selectedUserId, selectedBarang, selectedSort, selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    // Listed reports are exported locally for PDF and EXCEL, and only HTML reaches the server. A
    // report left out of this set, and out of the sets above, goes to the server route for every
    // type.
    val tabularReports = setOf(
        "Stock",
        "Opname",
        "Daftar Customer",
        "Daftar Piutang",
        "Penerimaan Piutang",
        "Piutang Jatuh Tempo",
        "Daftar Supplier",
        "Daftar Hutang",
        "Pembayaran Hutang",
        "Hutang Jatuh Tempo",
        "Biaya Operasional",
        "Retur Jual",
        "Retur Beli",
        "Group By Nota",
        "Group By User",
        "By Barang",
        "By Nota",
        "By Supplier",
        "Nilai Stock",
    )
    if (tabularReports.contains(selectedReport.value) && type != "HTML") {
        val safeName = selectedReport.value.replace(" ", "_")
        val fileName = (safeName + "_" + dari.value + "_" + sampai.value).replace(":", "-").replace(" ", "_")
        scope.launch {
            exportTabularReport(type, fileName, fileDownloader, selectedReport, selectedBarang, selectedJenis, dari, sampai, selectedCustomer, selectedSupplier, selectedUserId, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    // An unknown route returns without closing the dialog, so the user can still change the
    // choice.
    val route = buildReportRoute(selectedReport.value) ?: return
    val serverType = if (type == "PDF") "PDF" else type
    val base = StringBuilder(BaseUrl.BASE_URL + "/" + route)
        .append("?Type=$serverType")
        .append("&UID=" + enc(sessionManager.id ?: ""))

    // File downloads send the filters as headers; the HTML viewer gets them as query parameters.
    val headers = mutableMapOf<String, String>()
    // Only non-empty filters are sent, so a cleared filter means "no filter" on the server, not an
    // empty value.
    if (dari.value.isNotEmpty()) headers["X-Filter-Dari"] = dari.value
    if (sampai.value.isNotEmpty()) headers["X-Filter-Sampai"] = sampai.value
    if (selectedJenis.value.isNotEmpty()) headers["X-Filter-Jenis"] = selectedJenis.value
    if (selectedLokasi.value.isNotEmpty()) headers["X-Filter-Lokasi"] = selectedLokasi.value
    if (selectedSupplier.value.isNotEmpty()) headers["X-Filter-Supplier"] = selectedSupplier.value
    if (selectedCustomer.value.isNotEmpty()) headers["X-Filter-Customer"] = selectedCustomer.value
    if (selectedBarang.value.isNotEmpty()) headers["X-Filter-Barang"] = selectedBarang.value
    if (selectedSort.value.isNotEmpty()) headers["X-Filter-Sort"] = selectedSort.value
    // The header ends in "userId" with that casing, so the HTML parameter is "userId".
    if (selectedUserId.value.isNotEmpty()) headers["X-Filter-userId"] = selectedUserId.value

    val finalUrl = base.toString()
    // A type other than PDF, HTML or EXCEL does nothing here, but the dialog still closes.
    when (type) {
        "PDF" -> {
            // This server file name keeps the raw dari/sampai text, unlike the locally built names
            // above.
            val fn = selectedReport.value.replace(" ", "_") + "_" + dari.value + "_" + sampai.value + ".pdf"
            fileDownloader.downloadFile(finalUrl, fn, headers)
        }
        "HTML" -> {
            val u = StringBuilder(finalUrl)
            // Each header becomes a query parameter without its "X-Filter-" prefix, with the value
            // encoded. "X-Filter-Dari" turns into "&Dari=...".
            headers.forEach { (k, v) ->
                u.append("&").append(k.removePrefix("X-Filter-")).append("=").append(enc(v))
            }
            reportUrl.value = u.toString()
            showViewer.value = true
        }
        "EXCEL" -> {
            val fn = selectedReport.value.replace(" ", "_") + "_" + dari.value + "_" + sampai.value + ".xls"
            fileDownloader.downloadFile(finalUrl, fn, headers)
        }
    }
    showDialog.value = false
}
