package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.feature.laporan.penjualan.SalesDetailItem
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryData
import snr.keikopos.feature.laporan.penjualan.SalesSummaryGenerator
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

/** Generate sales report with summary data. */
suspend fun generateSalesReport(
    salesReportLevel: SalesSummaryLevel,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    dariDelegate: MutableState<String>,
    sampaiDelegate: MutableState<String>,
    selectedCustomerDelegate: MutableState<String>,
    selectedUserIdDelegate: MutableState<String>,
    selectedBarangDelegate: MutableState<String>,
    selectedReportDelegate: MutableState<String>,
    reportUrlDelegate: MutableState<String>,
    showViewerDelegate: MutableState<Boolean>
) {
    try {
        val dao = DatabaseHelper.database.jualDao()
        val allHead = dao.selectHeadsByPeriod(dariDelegate.value, sampaiDelegate.value)
        val allDetails = dao.selectDetailsByPeriod(dariDelegate.value, sampaiDelegate.value)

        val selCust = selectedCustomerDelegate.value
        val selUser = selectedUserIdDelegate.value

        // An empty selection means no filter. A null userId only matches when no user is selected.
        val filteredHead = allHead.filter { h ->
            (selCust.isEmpty() || h.customer == selCust) &&
            (selUser.isEmpty() || (h.userId ?: "") == selUser)
        }
        val filteredNoTrx = filteredHead.map { it.noTrx }.toSet()
        
        val selBarang = selectedBarangDelegate.value
        val filteredDetails = allDetails.filter { d ->
            (selBarang.isEmpty() || d.kodeBarang == selBarang) &&
            (selCust.isEmpty() && selUser.isEmpty() || filteredNoTrx.contains(d.noTrx))
        }

        val totalTrx = filteredHead.size
        val grossSales = filteredHead.sumOf { it.total }
        val totalDisc = filteredHead.sumOf { it.discAkhir ?: 0.0 }
        val totalCharge = filteredHead.sumOf { it.charge ?: 0.0 }
        // Net sales come from header totals, for example gross 100000 minus discount 5000 plus
        // charge 2000 gives 97000.
        val netSales = grossSales - totalDisc + totalCharge
        // HPP is summed from the details, so an item filter narrows HPP but not the header-based
        // sales totals.
        val totalHpp = filteredDetails.sumOf { it.subHpp ?: 0.0 }

        // Build detail items for WITH_DETAIL
        var detailItems = emptyList<SalesDetailItem>()
        // This relies on enum declaration order. Levels declared at or after WITH_DETAIL get line
        // items, so reordering the enum changes which levels include them.
        if (salesReportLevel.ordinal >= SalesSummaryLevel.WITH_DETAIL.ordinal) {
            // Items follow header order, with each transaction's details grouped under it. Details
            // whose header was filtered out never appear.
            detailItems = filteredHead.flatMap { h ->
                filteredDetails.filter { it.noTrx == h.noTrx }.map { d ->
                    SalesDetailItem(
                        noTrx = d.noTrx,
                        tanggal = h.tanggal ?: "",
                        namaBarang = d.namaBarang ?: "",
                        qty = d.qty ?: 1.0,
                        satuan = d.satuan ?: "",
                        harga = d.harga ?: 0.0,
                        discount = d.subDiscount ?: 0.0,
                        subTotal = d.subTotal ?: 0.0,
                        hpp = d.subHpp ?: 0.0,
                        laba = (d.subTotal ?: 0.0) - (d.subHpp ?: 0.0),
                        isBkp = (d.bkp ?: 0) == 1,
                        userId = h.userId ?: "",
                        namaCustomer = h.namaCustomer ?: ""
                    )
                }
            }
        }

        // BKP breakdown - control by salesReportLevel = BKP_NON_BKP
        var totalBkpSales = 0.0
        // Only this exact level fills the BKP split. At other levels bkpSales stays 0 and
        // nonBkpSales equals netSales.
        if (salesReportLevel == SalesSummaryLevel.BKP_NON_BKP) {
            // A detail counts as BKP only when bkp is 1. A null bkp counts as non-BKP.
            totalBkpSales = filteredDetails.filter { (it.bkp ?: 0) == 1 }.sumOf { it.subTotal ?: 0.0 }
        }

        val summaryData = SalesSummaryData(
            fromDate = dariDelegate.value,
            toDate = sampaiDelegate.value,
            level = salesReportLevel,
            totalTransactions = totalTrx,
            totalSales = grossSales,
            totalDiscount = totalDisc,
            totalCharge = totalCharge,
            netSales = netSales,
            cashSales = filteredHead.sumOf { it.tunai ?: 0.0 },
            cardSales = filteredHead.sumOf { it.nonTunai ?: 0.0 },
            totalHpp = totalHpp,
            totalProfit = netSales - totalHpp,
            avgTransaction = if (totalTrx > 0) netSales / totalTrx else 0.0,
            detailItems = detailItems,
            bkpSales = totalBkpSales,
            nonBkpSales = netSales - totalBkpSales
        )

        val targetDir = getDefaultReportDir()
        val tempDir = getTempDir()
        logToFile("LaporanSection", "${selectedReportDelegate.value} type=$type mulai generate, data.heads=${filteredHead.size}, details=${filteredDetails.size}")

        // Any other type value generates nothing and logs nothing.
        when (type) {
            "CSV" -> {
                // The CSV goes to the temp dir and is not opened.
                val path = "$tempDir/$fileName.csv"
                val gen = SalesSummaryGenerator()
                gen.generateCsv(summaryData, path)
                logToFile("LaporanSection", "${selectedReportDelegate.value} CSV selesai: $path")
            }
            "PDF" -> {
                val path = "$targetDir/$fileName.pdf"
                val gen = SalesSummaryGenerator()
                gen.generatePdf(summaryData, path)
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReportDelegate.value} PDF selesai: $path")
            }
            "EXCEL" -> {
                // The Excel file goes to the temp dir but, unlike the CSV, is opened right away.
                val path = "$tempDir/$fileName.xlsx"
                val gen = SalesSummaryGenerator()
                gen.generateXlsx(summaryData, path)
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReportDelegate.value} EXCEL selesai: $path")
            }
            "TAMPILKAN" -> {
                val path = "$targetDir/$fileName.pdf"
                val gen = SalesSummaryGenerator()
                gen.generatePdf(summaryData, path)
                // The viewer reads reportUrl, so it is set before showViewer flips to true.
                reportUrlDelegate.value = path
                showViewerDelegate.value = true
                logToFile("LaporanSection", "${selectedReportDelegate.value} TAMPILKAN selesai: $path")
            }
        }
    } catch (e: Exception) {
        // Every failure ends here. The caller gets no error and the UI state is left unchanged.
        logToFile("LaporanSection", "Gagal generate ${selectedReportDelegate.value}: ${e.message}")
        e.printStackTrace()
    }
}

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
            generateLaporanProduk(repositorySwitcher, type, fileName, fileDownloader, selectedJenis, selectedSupplier, selectedBarang, selectedReport, reportUrl, showViewer)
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
            generateSalesReport(salesReportLevel, type, fileName, fileDownloader, dari, sampai, selectedCustomer, selectedUserId, selectedBarang, selectedReport, reportUrl, showViewer)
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
            generateLaporanReport(groupByType, type, fileName, fileDownloader, dari, sampai, selectedCustomer, selectedUserId, selectedBarang, selectedSort, selectedReport, reportUrl, showViewer)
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

/**
 * Runs the report the filter dialog asks for: local generators first, the server's WebReport route
 * otherwise (see [onExport]). [onCloseDialog] is called when the export closes the dialog.
 */
fun generateReport(
    scope: CoroutineScope,
    selectedReport: MutableState<String>,
    safeDari: MutableState<String>,
    safeSampai: MutableState<String>,
    repositorySwitcher: RepositorySwitcher,
    selectedJenis: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedBarang: MutableState<String>,
    pdfUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
    onCloseDialog: () -> Unit,
    selectedCustomer: MutableState<String>,
    selectedUserId: MutableState<String>,
    sessionManager: SessionManager,
    outputType: String,
    selectedSort: MutableState<String>,
    selectedLokasi: MutableState<String>,
    pdfDownloader: FileDownloader
) {
    val showDialog = mutableStateOf(true)
    onExport(
        scope, sessionManager, pdfDownloader, selectedReport, safeDari, safeSampai, repositorySwitcher, selectedJenis,
        selectedSupplier, selectedBarang, pdfUrl, showViewer, showDialog, selectedCustomer, selectedUserId, selectedSort,
        selectedLokasi, outputType
    )
    if (!showDialog.value) onCloseDialog()
}
