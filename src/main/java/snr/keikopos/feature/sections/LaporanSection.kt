/*
 * Builds the report menu and runs the reports chosen from it, either by writing files from local
 * data or by calling a server route. LaporanSection picks a sub-screen by a title string and
 * otherwise shows LaporanMenuContent. LaporanMenuContent keeps every filter value in remembered
 * MutableState objects and passes those same objects by reference to the helpers below. A menu
 * click resets that state through onReportSelected and picks which filters to show from
 * reportPermissionKey. The dialog's generate action goes through generateReport into onExport,
 * which either launches a local generator in the composable's coroutine scope or builds a server
 * URL. Results either open a file directly or set pdfUrl and showViewer, which brings up the
 * viewer sheet at the end of LaporanMenuContent.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import keikopos.composeapp.generated.resources.*
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.akuntansi.jurnal.JurnalScreen
import snr.keikopos.feature.akuntansi.laporan.BukuBesarScreen
import snr.keikopos.feature.akuntansi.laporan.LabaRugiScreen
import snr.keikopos.feature.akuntansi.laporan.NeracaScreen
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.ReportFilterDialog
import snr.keikopos.feature.laporan.ReportItem
import snr.keikopos.feature.laporan.ReportSectionComponent
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.feature.laporan.hitung_kas.HitungKasFullScreenBinding
import snr.keikopos.feature.laporan.hitung_kas.HitungKasScreen
import snr.keikopos.feature.laporan.penjualan.SalesDetailItem
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryData
import snr.keikopos.feature.laporan.penjualan.SalesSummaryGenerator
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.laporan.ppn.PpnReportNavScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirNavScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.MenuCard
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.rememberFileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night700
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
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
    // Any exception from the DAO, a generator or opening the file is caught here, logged with the
    // report name and printed. A failed export therefore leaves reportUrl and showViewer
    // untouched, and by then onExport has already closed the dialog.
    try {
        val dao = DatabaseHelper.database.jualDao()
        // Heads and details are both loaded for the whole period and then filtered in memory. The
        // period strings are passed unchanged, so sampai carries the " 23:59:59" end time that the
        // default state and onSampaiChanged give it.
        val allHead = dao.selectHeadsByPeriod(dariDelegate.value, sampaiDelegate.value)
        val allDetails = dao.selectDetailsByPeriod(dariDelegate.value, sampaiDelegate.value)

        // An empty customer or user id means that filter is off.
        val selCust = selectedCustomerDelegate.value
        val selUser = selectedUserIdDelegate.value

        // A head whose userId is null is compared as "", so it drops out whenever a user is
        // chosen. For example, with selCust "" and selUser "K01", only heads whose userId is "K01"
        // are kept, for every customer.
        val filteredHead = allHead.filter { h ->
            (selCust.isEmpty() || h.customer == selCust) &&
            (selUser.isEmpty() || (h.userId ?: "") == selUser)
        }
        // These are the transaction numbers of the kept heads, used to tie details to them.
        val filteredNoTrx = filteredHead.map { it.noTrx }.toSet()
        
        val selBarang = selectedBarangDelegate.value
        // Because && binds tighter than ||, the second clause reads "(no customer and no user
        // chosen) or the detail belongs to a kept head". The item filter narrows only the details.
        // Head totals below (count, gross, discount, charge) still cover whole transactions, while
        // HPP comes from the item's details alone.
        val filteredDetails = allDetails.filter { d ->
            (selBarang.isEmpty() || d.kodeBarang == selBarang) &&
            (selCust.isEmpty() && selUser.isEmpty() || filteredNoTrx.contains(d.noTrx))
        }

        // The transaction count is the number of kept heads.
        val totalTrx = filteredHead.size
        val grossSales = filteredHead.sumOf { it.total }
        val totalDisc = filteredHead.sumOf { it.discAkhir ?: 0.0 }
        val totalCharge = filteredHead.sumOf { it.charge ?: 0.0 }
        // For example, gross 100000, final discount 5000 and charge 2000 give net 97000. A null
        // discount or charge counts as 0.
        val netSales = grossSales - totalDisc + totalCharge
        // HPP is summed from the filtered details, with a null subHpp counting as 0.
        val totalHpp = filteredDetails.sumOf { it.subHpp ?: 0.0 }

        // Build detail items for WITH_DETAIL
        var detailItems = emptyList<SalesDetailItem>()
        // The comparison uses enum ordinals, so every level declared at or after WITH_DETAIL in
        // SalesSummaryLevel gets detail rows. Reordering that enum changes which reports include
        // them.
        if (salesReportLevel.ordinal >= SalesSummaryLevel.WITH_DETAIL.ordinal) {
            // Rows follow head order, and within each head the detail order. Null fields fall back
            // to qty 1.0, 0.0 for money and "" for text. laba is subTotal minus subHpp, e.g. 12000
            // - 9000 = 3000, and isBkp is true only when bkp is exactly 1. The nested filter scans
            // all details once per head.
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
        // Only BKP_NON_BKP computes the split. Every other level leaves bkpSales at 0, so
        // nonBkpSales equals netSales.
        if (salesReportLevel == SalesSummaryLevel.BKP_NON_BKP) {
            // This sums subTotal over details whose bkp is exactly 1; a null bkp counts as
            // non-BKP.
            totalBkpSales = filteredDetails.filter { (it.bkp ?: 0) == 1 }.sumOf { it.subTotal ?: 0.0 }
        }

        // nonBkpSales subtracts detail-level BKP subtotals from the head-level net, so the final
        // discount and the charge fall entirely into the non-BKP share (net 97000 with BKP details
        // 40000 gives 57000). totalProfit is net minus HPP. avgTransaction returns 0.0 for zero
        // transactions instead of dividing.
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

        // The PDF outputs ("PDF" and "TAMPILKAN") are written under this directory.
        val targetDir = getDefaultReportDir()
        // The CSV and Excel outputs are written under this directory.
        val tempDir = getTempDir()
        // Logged before writing, so a run that fails still leaves a start entry with the filtered
        // head and detail counts.
        logToFile("LaporanSection", "${selectedReportDelegate.value} type=$type mulai generate, data.heads=${filteredHead.size}, details=${filteredDetails.size}")

        // A type that matches no branch writes nothing and leaves only the start log entry.
        // onExport never routes "HTML" here.
        when (type) {
            "CSV" -> {
                // The CSV goes to the temp dir and is opened right away.
                val path = "$tempDir/$fileName.csv"
                // Each branch creates its own generator.
                val gen = SalesSummaryGenerator()
                gen.generateCsv(summaryData, path)
                // openLocalFile is given the path just written, so the file must already exist at
                // this point.
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReportDelegate.value} CSV selesai: $path")
            }
            "PDF" -> {
                val path = "$targetDir/$fileName.pdf"
                // Same PDF as "TAMPILKAN", but the file is handed to the platform to open instead
                // of being shown in the app's viewer.
                val gen = SalesSummaryGenerator()
                gen.generatePdf(summaryData, path)
                // The file is opened once generatePdf returns, and the completion is logged after
                // that.
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReportDelegate.value} PDF selesai: $path")
            }
            "EXCEL" -> {
                // The Excel file goes to the temp dir and, like the CSV, is opened right away.
                val path = "$tempDir/$fileName.xlsx"
                // This writes an .xlsx file, while server-side Excel downloads in onExport are
                // named .xls.
                val gen = SalesSummaryGenerator()
                gen.generateXlsx(summaryData, path)
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReportDelegate.value} EXCEL selesai: $path")
            }
            "TAMPILKAN" -> {
                // This writes the same PDF as the "PDF" branch, but shows it inside the app
                // instead of opening it externally.
                val path = "$targetDir/$fileName.pdf"
                val gen = SalesSummaryGenerator()
                gen.generatePdf(summaryData, path)
                // The local file path goes into reportUrl, which LaporanMenuContent passes to
                // PdfRenderer as pdfUrl, and showViewer then opens the sheet.
                reportUrlDelegate.value = path
                showViewerDelegate.value = true
                logToFile("LaporanSection", "${selectedReportDelegate.value} TAMPILKAN selesai: $path")
            }
        }
    } catch (e: Exception) {
        // The message includes only e.message; the full trace goes to standard output through
        // printStackTrace.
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
    otherPicks: List<MutableState<String>>,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    reportName: String,
) {
    // Every supplier, customer, item and user choice is cleared, in both name and id, and so are
    // [otherPicks], so filters from the last report do not carry over. The period goes back to
    // today, as the dialog's "Hari Ini" label says. The old viewer URL is dropped before the dialog opens.
    selectedReport.value = reportName
    // This config is temporary for menu clicks: openFilter replaces filterConfig right after this
    // call with its own key-based rules.
    filterConfig.value = getFilterConfig(reportName)
    selectedSupplierNama.value = ""
    selectedCustomerNama.value = ""
    selectedBarangNama.value = ""
    selectedSupplier.value = ""
    selectedCustomer.value = ""
    selectedBarang.value = ""
    selectedUserId.value = ""
    otherPicks.forEach { it.value = "" }
    // The date is LocalDate.toString in the device's time zone. Through onSampaiChanged, dari
    // becomes that date and sampai becomes the same date plus " 23:59:59".
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    onDariChanged(dari, today)
    onSampaiChanged(sampai, today)
    // Clearing the URL and hiding the viewer first means a report from the previous run is not
    // shown over the new dialog.
    reportUrl.value = ""
    showViewer.value = false
    // This is set last, after every filter value is reset, so the dialog opens with the cleared
    // values.
    showDialog.value = true
}

private fun onDariChanged(dari: MutableState<String>, value: String) {
    // dari is stored as given, with no time added.
    dari.value = value
}

// A date without time gets the end of that day.
private fun onSampaiChanged(sampai: MutableState<String>, value: String) {
    // Any space counts as a time already present. "YYYY-MM-DD" becomes "YYYY-MM-DD 23:59:59",
    // while "YYYY-MM-DD 10:00:00" is kept as is.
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

/**
 * Dispatches the export in a fixed order: the product list, the sales-summary levels, the group-by
 * reports, the tabular set, and finally the server route. Each local branch launches its generator
 * in scope and closes the dialog immediately, before the file is ready. Any "HTML" request skips
 * every local branch and reaches the server route.
 */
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
    // The log tag is the report title itself.
    logToFile(selectedReport.value, "Export=" + type + " dari=" + dari.value + " sampai=" + sampai.value)

    // Only non-HTML requests for the product list are generated locally.
    if (selectedReport.value == "Daftar Produk" && type != "HTML") {
        val safeName = selectedReport.value.replace(" ", "_")
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        // The name uses today's date, not the period. For example, "Daftar Produk" becomes
        // "Daftar_Produk_" followed by the date.
        val fileName = (safeName + "_" + now).replace(":", "-").replace(" ", "_")
        scope.launch {
            // The product generator receives the jenis, supplier and item filters; the period is
            // not passed.
            generateLaporanProduk(repositorySwitcher, type, fileName, fileDownloader, selectedJenis, selectedSupplier, selectedBarang, selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    // Titles must match character for character. An unmatched title gives null and falls through
    // to the later checks.
    val salesReportLevel = when (selectedReport.value) {
        "Sales Sumaries BKP/NonBKP" -> SalesSummaryLevel.BKP_NON_BKP
        "Sales Sumaries NoDetail" -> SalesSummaryLevel.NO_DETAIL
        "Sales Sumaries With Detail" -> SalesSummaryLevel.WITH_DETAIL
        "Sales Sumaries" -> SalesSummaryLevel.SUMMARY
        "Sales Sumaries WIth More Detail" -> SalesSummaryLevel.MORE_DETAIL
        else -> null
    }
    if (salesReportLevel != null && type != "HTML") {
        val safeName = selectedReport.value.replace(" ", "_")
        // For example, "Sales Sumaries" with dari "D" and sampai "D 23:59:59" gives
        // "Sales_Sumaries_D_D_23-59-59": colons become dashes and spaces become underscores.
        val fileName = (safeName + "_" + dari.value + "_" + sampai.value).replace(":", "-").replace(" ", "_")
        scope.launch {
            // The dialog is closed right after this launch, so generation runs in the background.
            // It is tied to the menu's coroutine scope.
            generateSalesReport(salesReportLevel, type, fileName, fileDownloader, dari, sampai, selectedCustomer, selectedUserId, selectedBarang, selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    // Titles not listed here, such as "Group By Nota" and "Group By User", fall through to the
    // tabular set.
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
            // Unlike the summary branch, the group-by generator also receives the sort selection.
            generateLaporanReport(groupByType, type, fileName, fileDownloader, dari, sampai, selectedCustomer, selectedUserId, selectedBarang, selectedSort, selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    // Membership is by exact title, so renaming a menu item without updating this set sends that
    // item to the server route instead.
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
            // The tabular exporter receives every filter except lokasi and sort.
            exportTabularReport(type, fileName, fileDownloader, selectedReport, selectedBarang, selectedJenis, dari, sampai, selectedCustomer, selectedSupplier, selectedUserId, reportUrl, showViewer)
        }
        showDialog.value = false
        return
    }

    // If no route exists, the function returns without closing the dialog. generateReport then
    // skips onCloseDialog, so the dialog stays open.
    val route = buildReportRoute(selectedReport.value) ?: return
    val serverType = if (type == "PDF") "PDF" else type
    // The UID is the session id, or "" when it is null, encoded with enc.
    val base = StringBuilder(BaseUrl.BASE_URL + "/" + route)
        .append("?Type=$serverType")
        .append("&UID=" + enc(sessionManager.id ?: ""))

    // File downloads send the filters as headers; the HTML viewer gets them as query parameters.
    val headers = mutableMapOf<String, String>()
    // Only non-empty filters are sent. An unset filter is simply absent, not sent as an empty
    // value.
    if (dari.value.isNotEmpty()) headers["X-Filter-Dari"] = dari.value
    if (sampai.value.isNotEmpty()) headers["X-Filter-Sampai"] = sampai.value
    if (selectedJenis.value.isNotEmpty()) headers["X-Filter-Jenis"] = selectedJenis.value
    if (selectedLokasi.value.isNotEmpty()) headers["X-Filter-Lokasi"] = selectedLokasi.value
    if (selectedSupplier.value.isNotEmpty()) headers["X-Filter-Supplier"] = selectedSupplier.value
    if (selectedCustomer.value.isNotEmpty()) headers["X-Filter-Customer"] = selectedCustomer.value
    if (selectedBarang.value.isNotEmpty()) headers["X-Filter-Barang"] = selectedBarang.value
    if (selectedSort.value.isNotEmpty()) headers["X-Filter-Sort"] = selectedSort.value
    // This header name is spelled "X-Filter-userId", and in the HTML branch it becomes the query
    // key "userId".
    if (selectedUserId.value.isNotEmpty()) headers["X-Filter-userId"] = selectedUserId.value

    val finalUrl = base.toString()
    // Types other than PDF, HTML and EXCEL match no branch here. The dialog still closes below.
    when (type) {
        "PDF" -> {
            // This name keeps dari and sampai exactly as entered, so for a title "A B", dari "D"
            // and sampai "D 23:59:59" it becomes "A_B_D_D 23:59:59.pdf".
            val fn = selectedReport.value.replace(" ", "_") + "_" + dari.value + "_" + sampai.value + ".pdf"
            fileDownloader.downloadFile(finalUrl, fn, headers)
        }
        "HTML" -> {
            val u = StringBuilder(finalUrl)
            // Each header becomes a query parameter named after the header without its "X-Filter-"
            // prefix. For example, X-Filter-Dari with value "D" adds "&Dari=D". Values go through
            // enc but keys do not. mutableMapOf keeps insertion order, so parameters appear in the
            // order the headers were added.
            headers.forEach { (k, v) ->
                u.append("&").append(k.removePrefix("X-Filter-")).append("=").append(enc(v))
            }
            // For HTML the viewer receives the full server URL rather than a file path.
            reportUrl.value = u.toString()
            showViewer.value = true
        }
        "EXCEL" -> {
            val fn = selectedReport.value.replace(" ", "_") + "_" + dari.value + "_" + sampai.value + ".xls"
            // The server Excel download is saved with an .xls extension.
            fileDownloader.downloadFile(finalUrl, fn, headers)
        }
    }
    // Reached on every server-route type, including ones that match no branch above.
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
    // This state is not remembered and is used only as a flag. onExport sets it to false when it
    // closes the dialog, and the check below turns that into onCloseDialog. It starts true, so a
    // path that returns early leaves the dialog open.
    val showDialog = mutableStateOf(true)
    onExport(
        scope, sessionManager, pdfDownloader, selectedReport, safeDari, safeSampai, repositorySwitcher, selectedJenis,
        selectedSupplier, selectedBarang, pdfUrl, showViewer, showDialog, selectedCustomer, selectedUserId, selectedSort,
        selectedLokasi, outputType
    )
    // onCloseDialog runs synchronously, after the export coroutine has been launched but usually
    // before it finishes.
    if (!showDialog.value) onCloseDialog()
}

// Shows the chosen report sub-screen, or the report menu when no sub-screen matches.
// On narrow screens some reports are opened through the navigator instead.
@Composable
fun LaporanSection(
    navigator: Navigator,
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit
) {
    // null or any title without a matching branch shows the menu. Every sub-screen's onBack sets
    // the key back to null.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // The content animates between states keyed by this string. The menu callback in the else
    // branch is remembered so the same lambda instance is passed on each recomposition.
    AnimatedContent(targetState = currentSubScreen) { screen ->
        when (screen) {
            "Rekap Kasir" -> {
                // Width is read inside the branch, so rotating or resizing while the sub-screen is
                // open switches between the inline screen and the pushed one.
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    // On narrow screens the screen is pushed once when this branch is entered. The
                    // key is then reset to null, so the menu is already back in place when the
                    // pushed screen is popped.
                    LaunchedEffect(Unit) {
                        navigator.push(RekapKasirNavScreen())
                        currentSubScreen = null
                    }
                } else {
                    val repo = LocalRepositorySwitcher.current
                    // The view model is remembered inside this branch only, so a new one is
                    // created each time Rekap Kasir is entered.
                    val viewModel = remember { RekapKasirViewModel(sessionManager, repo) }
                    RekapKasirScreen(viewModel = viewModel, onBack = { currentSubScreen = null })
                }
            }
            "Hitung Kas" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    // This follows the same push-then-reset pattern as Rekap Kasir, but the pushed
                    // screen takes no arguments.
                    LaunchedEffect(Unit) {
                        navigator.push(HitungKasFullScreenBinding())
                        currentSubScreen = null
                    }
                } else {
                    HitungKasScreen(onBack = { currentSubScreen = null })
                }
            }
            "Buku Besar", "BukuBesar" -> BukuBesarScreen(onBack = { currentSubScreen = null })
            "Neraca", "NeracaMenu" -> NeracaScreen(onBack = { currentSubScreen = null })
            "Laba Rugi", "LabaRugiMenu" -> LabaRugiScreen(onBack = { currentSubScreen = null })
            "PPN Masukan" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        // showMasukan = true selects the Masukan report on the pushed screen.
                        navigator.push(PpnReportNavScreen(showMasukan = true))
                        currentSubScreen = null
                    }
                } else {
                    PpnReportScreen(type = PpnReportType.MASUKAN, onBack = { currentSubScreen = null })
                }
            }
            "PPN Keluaran" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        // showMasukan = false selects the Keluaran report, mirroring the branch
                        // above.
                        navigator.push(PpnReportNavScreen(showMasukan = false))
                        currentSubScreen = null
                    }
                } else {
                    PpnReportScreen(type = PpnReportType.KELUARAN, onBack = { currentSubScreen = null })
                }
            }
            "Diskon Override" -> DiskonOverrideScreen(onBack = { currentSubScreen = null })
            "Void Log" -> VoidLogScreen(onBack = { currentSubScreen = null })
            "Jurnal List", "JurnalList" -> JurnalScreen(onBack = { currentSubScreen = null })
            else -> LaporanMenuContent(sessionManager, onNavigate, remember { { currentSubScreen = it } })
        }
    }
}

// Report menu: permission-gated report sections, the report filter dialog and the report viewer sheet.
// A missing permission set (hak == null) leaves the individual report items enabled.
@Composable
fun LaporanMenuContent(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    onNativeNavigate: (String) -> Unit
) {
    // Two permission rules follow from this nullable value. Section headers use "== true", so a
    // null hak disables them. Items use "!= false", so a null hak enables them.
    val hak = sessionManager.currentHakAkses
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Export coroutines run in this scope. Because rememberCoroutineScope cancels its scope when
    // the composable leaves composition, opening a sub-screen during an export cancels the export.
    val scope = rememberCoroutineScope()

    /** -------------------- Dialog & PDF Viewer State -------------------- */
    val showDialog = remember { mutableStateOf(false) }
    val showViewer = remember { mutableStateOf(false) }
    // This holds either a server URL (HTML exports) or a local PDF path (TAMPILKAN).
    val pdfUrl = remember { mutableStateOf("") }
    // This is the title of the report whose dialog is open. onExport dispatches on it.
    val selectedReport = remember { mutableStateOf("") }

    /** -------------------- Filter State -------------------- */
    val filterConfig = remember {
        mutableStateOf(
            FilterConfig()
        )
    }

    // Today's local date from LocalDate.toString, in YYYY-MM-DD form. Opening a report sets it back
    // to today (onReportSelected); the dialog's period changes it.
    val safeDari = remember {
        val today =
            Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault())
                .date
                .toString()
        mutableStateOf(today)
    }
    // The end defaults to the last second of the same day, e.g. "YYYY-MM-DD 23:59:59", so today's
    // transactions fall inside the range. Like safeDari, opening a report sets it back to today.
    val safeSampai = remember {
        val today =
            Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault())
                .date
                .toString()
        mutableStateOf("$today 23:59:59")
    }
    // The same downloader is used for server downloads and for opening locally generated files.
    val pdfDownloader = rememberFileDownloader()

    // These filter selections live in this composable rather than in the dialog. They survive
    // closing and reopening the dialog; opening a report clears them (onReportSelected).
    val selectedJenis = remember { mutableStateOf("") }
    val selectedLokasi = remember { mutableStateOf("") }
    val selectedSupplier = remember { mutableStateOf("") }      // ID supplier
    val selectedSupplierNama = remember { mutableStateOf("") }  // Nama supplier
    val selectedCustomer = remember { mutableStateOf("") }      // ID customer
    val selectedCustomerNama = remember { mutableStateOf("") }  // Nama customer
    val selectedBarang = remember { mutableStateOf("") }        // ID barang
    val selectedBarangNama = remember { mutableStateOf("") }    // Nama barang
    val selectedSort = remember { mutableStateOf("") }
    val selectedUserId = remember { mutableStateOf("") }
    val pendingFilePath = remember { mutableStateOf("") }       // untuk simpan path file
    // skipPartiallyExpanded = true makes the viewer sheet open fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    /** -------------------- Open Filter by Report Key -------------------- */
// Rule filter:
// - default → false
// - produk (LSProdukDaftar) → false
// - penjualan (LS* penjualan) → false, kecuali ByUser → true
// - pembelian → true
// - stock / stock opname → false
// - piutang & hutang → false, kecuali penerimaan & pembayaran → true
// - PrintDaftarJualP → true + sort (TglNota, TGlKirim, NotaNo) + user (semua user)
// - PrintJualDeletedNotaP → true dan user false
// - filter produk & lokasi tersembunyi (false)
    val openFilter: (String) -> Unit = { title ->
        onReportSelected(
            selectedReport, filterConfig, selectedSupplierNama, selectedCustomerNama, selectedBarangNama, selectedSupplier,
            selectedCustomer, selectedBarang, selectedUserId, listOf(selectedJenis, selectedLokasi, selectedSort), safeDari, safeSampai, pdfUrl, showViewer,
            showDialog, title
        )
        val key = reportPermissionKey(title)
        filterConfig.value = when {
            // =====================
            // 🔹 PRODUK
            // =====================
            key == "LSProdukDaftar" -> FilterConfig(
                showPeriode = false,
                showJenis = false,
                showSort = false,
                showUserId = false,
                showSupplier = false,
                showCustomer = false,
                showBarang = false
            )

            // =====================
            // 🔹 PENJUALAN
            // =====================
            key.startsWith("LS") && key.contains("Jual", ignoreCase = true) -> {
                // Sales rules are checked before stock rules, so "Sales & Stock" (key
                // LSJualBarang) gets the sales config with customer and item filters. Both "Group
                // By User" and "Sales Users" map to LSJualUser and get the extra sort and user
                // filters.
                if (key == "LSJualUser") {
                    // Sales User punya filter tambahan User
                    FilterConfig(
                        showPeriode = true,
                        showJenis = true,
                        showSort = true,
                        showUserId = true,
                        showSupplier = false,
                        showCustomer = true,
                        showBarang = true
                    )
                } else {
                    // Every other sales key shows period, jenis, customer and item filters, and
                    // hides sort, user and supplier.
                    FilterConfig(
                        showPeriode = true,
                        showJenis = true,
                        showSort = false,
                        showUserId = false,
                        showSupplier = false,
                        showCustomer = true,
                        showBarang = true
                    )
                }
            }

            // =====================
            // 🔹 PEMBELIAN
            // =====================
            key.startsWith("LSBeli") -> FilterConfig(
                showPeriode = true,
                showJenis = true,
                showSort = false,
                showUserId = false,
                showSupplier = true,
                showCustomer = false,
                showBarang = true
            )

            // =====================
            // 🔹 STOCK / OPNAME
            // =====================
            key.startsWith("LS") && (key.contains("Stock", ignoreCase = true) || key.contains(
                "Opname",
                ignoreCase = true
            )) -> FilterConfig(
                showPeriode = false,
                showJenis = false,
                showSort = false,
                showUserId = false,
                showSupplier = false,
                showCustomer = false,
                showBarang = true
            )

            // =====================
            // 🔹 PIUTANG & HUTANG
            // =====================
            key.startsWith("LS") && (key.contains("Piutang", ignoreCase = true) || key.contains(
                "Hutang",
                ignoreCase = true
            )) -> when (key) {
                "LSPiutangBayar", "LSHutangBayar" -> FilterConfig(
                    showPeriode = true,
                    showJenis = false,
                    showSort = false,
                    showUserId = false,
                    showSupplier = false,
                    showCustomer = true,
                    showBarang = false
                )
                else -> FilterConfig(
                    showPeriode = false,
                    showJenis = false,
                    showSort = false,
                    showUserId = false,
                    showSupplier = false,
                    showCustomer = false,
                    showBarang = false
                )
            }

            // =====================
            // 🔹 KHUSUS TAMBAHAN (PRINT*P)
            // =====================
            key == "PrintDaftarJualP" -> FilterConfig(
                showPeriode = true,
                showJenis = true,
                showSort = true,
                showUserId = true,
                showSupplier = false,
                showCustomer = true,
                showBarang = true
            )

            key == "PrintJualDeletedNotaP" -> FilterConfig(
                showPeriode = true,
                showJenis = true,
                showSort = false,
                showUserId = false,
                showSupplier = false,
                showCustomer = true,
                showBarang = true
            )

            key == "PrintFifoHPPP" -> FilterConfig(
                showSort = false,
                showPeriode = true,
                showJenis = false,
                showUserId = true,
                showSupplier = false,
                showCustomer = false,
                showBarang = true
            )

            // =====================
            // 🔹 DEFAULT FALLBACK
            // =====================
            else -> FilterConfig(
                showPeriode = false,
                showJenis = false,
                showSort = false,
                showUserId = false,
                showSupplier = false,
                showCustomer = false,
                showBarang = false
            )
        }
    }

    /** -------------------- Dialog Filter Laporan -------------------- */
    if (showDialog.value) {
        // The dialog renders only while showDialog is true and writes changes straight back into
        // the states above. Supplier, customer and item keep a display name apart from the id sent
        // to reports. The supplier name falls back to its code when blank, and the item name when
        // null. Titles with no LS key, such as "Retur Jual", get the fallback config with every
        // filter hidden.
        ReportFilterDialog(
            selectedReport = selectedReport.value,
            config = filterConfig.value,
            sessionManager = sessionManager,
            dari = safeDari.value,
            sampai = safeSampai.value,
            jenisBayar = selectedJenis.value,
            lokasi = selectedLokasi.value,
            supplier = selectedSupplierNama.value,
            customers = selectedCustomerNama.value,
            barang = selectedBarangNama.value,
            sort = selectedSort.value,
            user = selectedUserId.value,

            onDariChange = { safeDari.value = it },
            onSampaiChange = { safeSampai.value = it },
            onJenisBayarChange = { selectedJenis.value = it },
            onLokasiChange = { selectedLokasi.value = it },

            onSupplierClick = {},
            onCustomerClick = {},
            onBarangClick = {},

            onSortChange = { selectedSort.value = it },
            onUserChange = { selectedUserId.value = it },

            onGenerate = { outputType ->
                generateReport(
                    scope = scope,
                    selectedReport = selectedReport,
                    safeDari = safeDari,
                    safeSampai = safeSampai,
                    repositorySwitcher = repositorySwitcher,
                    selectedJenis = selectedJenis,
                    selectedSupplier = selectedSupplier,
                    selectedBarang = selectedBarang,
                    pdfUrl = pdfUrl,
                    showViewer = showViewer,
                    onCloseDialog = { showDialog.value = false },
                    selectedCustomer = selectedCustomer,
                    selectedUserId = selectedUserId,
                    sessionManager = sessionManager,
                    outputType = outputType,
                    selectedSort = selectedSort,
                    selectedLokasi = selectedLokasi,
                    pdfDownloader = pdfDownloader
                )
            },

            onClose = { showDialog.value = false },
            onSupplierBuild = { supplier ->
                selectedSupplier.value = supplier.kode
                selectedSupplierNama.value = supplier.nama.ifBlank { supplier.kode }
            },
            onCustomerBuild = { customer ->
                selectedCustomer.value = customer.kode
                selectedCustomerNama.value = customer.nama
            },
            onBarangBuild = { barang ->
                selectedBarang.value = barang.kode
                selectedBarangNama.value = barang.nama ?: barang.kode
            }
        )
    }

    /** -------------------- LAYOUT -------------------- */
    Column(
        modifier = Modifier
            .fillMaxWidth(0.6f.takeIf { AppState.isWideScreenState().value } ?: 1f)
            .verticalScroll(rememberScrollState())
            .padding(CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalAlignment = Alignment.Start
    ) {

        // The Dashboard card needs an explicit grant ("== true"), so it is hidden when hak is
        // null.
        if (hak?.let { hasPermission(it,"Dashboard") } == true)
            MenuCard(
                title = "Dashboard",
                description = "Ringkasan performa dan grafik bisnis.",
                icon = Res.drawable.ic_dashboard,
                badges = listOf("Rpt", "Stat"),
                onClick = { onNavigate(NavigationItem.Dashboard) }
            )

        // "!= false" shows this card when hak is null and hides it only when the permission check
        // returns false.
        if (hak?.let { hasPermission(it,"LaporanRekapKasir") } != false)
            MenuCard(
                title = "Rekap Kasir",
                description = "Laporan harian penjualan per kasir",
                icon = Res.drawable.ic_user,
                badges = listOf("Harian"),
                onClick = { onNativeNavigate("Rekap Kasir") }
            )

        // The cash count sits with the cashier recap and takes the same permission.
        if (hak?.let { hasPermission(it,"LaporanRekapKasir") } != false)
            // The click routes through onNativeNavigate to LaporanSection's "Hitung Kas" branch,
            // which decides between the inline screen and a pushed one.
            MenuCard(
                title = "Hitung Kas",
                description = "Hitung uang kas per pecahan dan bandingkan dengan rekap kasir",
                icon = Res.drawable.ic_money,
                badges = listOf("Harian"),
                onClick = { onNativeNavigate("Hitung Kas") }
            )

        // Produk
        ReportSectionComponent(
            title = "Produk",
            description = "Daftar dan pengelolaan produk (jenis, supplier, lokasi).",
            icon = Res.drawable.ic_product,
            accentColor = successSoft,
            enabled = hak?.let { hasPermission(it,"LStock") } == true,
            items = listOf(
                ReportItem(
                    "Daftar Produk",
                    "Lihat daftar produk aktif dan informasi stok dasar.",
                    Res.drawable.ic_product,
                    hak?.let { hasPermission(it,"LSProdukDaftar") } != false
                )
            ),
            onOpenFilter = openFilter
        )

        // Penjualan
        ReportSectionComponent(
            title = "Penjualan",
            description = "Laporan penjualan: ringkasan, detail, dan analitik produk.",
            icon = Res.drawable.ic_sales,
            accentColor = primary,
            enabled = hak?.let { hasPermission(it,"LPenjualan") } == true,
            items = listOf(
                ReportItem(
                    "Sales Sumaries",
                    "Ringkasan penjualan berdasarkan kelompok produk",
                    Res.drawable.ic_list,
                    hak?.let { hasPermission(it,"LSJualSummary") } != false
                ),
                ReportItem(
                    "Sales Sumaries NoDetail",
                    "Versi ringkas tanpa detail transaksi",
                    Res.drawable.ic_done,
                    hak?.let { hasPermission(it,"LSJualSummary") } != false
                ),
                ReportItem(
                    "Sales Sumaries With Detail",
                    "Rincian lengkap tiap barang",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"LSJualDetail") } != false
                ),
                ReportItem(
                    "Group By Barang",
                    "Ringkasan per kode barang",
                    Res.drawable.ic_product,
                    hak?.let { hasPermission(it,"LSJualBarang") } != false
                ),
                ReportItem(
                    "Group By Nota",
                    "Tampilkan per nomor nota",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"LSJualNota") } != false
                ),
                ReportItem(
                    "Group By Customer",
                    "Rekap per customer",
                    Res.drawable.ic_customer,
                    hak?.let { hasPermission(it,"LSJualCustomer") } != false
                ),
                ReportItem(
                    "Cara Bayar",
                    "Analisa metode pembayaran",
                    Res.drawable.ic_credit_card,
                    hak?.let { hasPermission(it,"LSJualPayment") } != false
                ),
                ReportItem(
                    "Group By User",
                    "Rekap per kasir",
                    Res.drawable.ic_user,
                    hak?.let { hasPermission(it,"LSJualUser") } != false
                ),
                ReportItem(
                    "Top Sales",
                    "Produk terlaris",
                    Res.drawable.ic_favorite,
                    hak?.let { hasPermission(it,"LSJualTop") } != false
                ),
                ReportItem(
                    "Sales Users",
                    "Aktivitas per user",
                    Res.drawable.ic_group,
                    hak?.let { hasPermission(it,"LSJualUser") } != false
                ),
                ReportItem(
                    "Sales & Stock",
                    "Perbandingan penjualan vs stok",
                    Res.drawable.ic_stok,
                    hak?.let { hasPermission(it,"LSJualBarang") } != false
                )
            ),
            onOpenFilter = openFilter
        )

        // Pembelian
        ReportSectionComponent(
            title = "Pembelian",
            description = "Laporan pembelian, pemasok, dan hutang dagang.",
            icon = Res.drawable.ic_purchase,
            accentColor = successSoft,
            enabled = hak?.let { hasPermission(it,"LPembelian") } == true,
            items = listOf(
                ReportItem(
                    "By Barang",
                    "Detail pembelian per barang",
                    Res.drawable.ic_product,
                    hak?.let { hasPermission(it,"LSBeliBarang") } != false
                ),
                ReportItem(
                    "By Nota",
                    "Detail pembelian per nota",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"LSBeliNota") } != false
                ),
                ReportItem(
                    "By Supplier",
                    "Rekap pembelian berdasarkan supplier",
                    Res.drawable.ic_supplier,
                    hak?.let { hasPermission(it,"LSBeliSupplier") } != false
                )
            ),
            onOpenFilter = openFilter
        )

        // Stock
        ReportSectionComponent(
            title = "Stock",
            description = "Informasi stok, lokasi, and hasil stock opname.",
            icon = Res.drawable.ic_stok,
            accentColor = neonAqua,
            enabled = hak?.let { hasPermission(it,"LStock") } == true ||
                    hak?.let { hasPermission(it,"LPenyesuaian") } == true,
            items = listOf(
                ReportItem(
                    "Stock",
                    "Lihat status stok per lokasi dan jenis",
                    Res.drawable.ic_stok,
                    hak?.let { hasPermission(it,"LSStockStatus") } != false
                ),
                ReportItem(
                    "Opname",
                    "Catatan dan hasil stock opname",
                    Res.drawable.ic_opname,
                    hak?.let { hasPermission(it,"LSStokOpname") } != false
                ),
                ReportItem("Nilai Stock", "Nilai stok berdasarkan HPP",
                    Res.drawable.ic_stok,
                    hak?.let { hasPermission(it,"LSStockStatus") } != false
                )
            ),
            onOpenFilter = openFilter
        )

        // Customer
        ReportSectionComponent(
            title = "Customer",
            description = "Laporan pelanggan, piutang, dan penerimaan pembayaran.",
            icon = Res.drawable.ic_customer,
            accentColor = neonAqua,
            enabled = hak?.let { hasPermission(it,"LCustomer") } == true ||
                    hak?.let { hasPermission(it,"LPiutang") } == true,
            items = listOf(
                ReportItem(
                    "Daftar Customer",
                    "Daftar kontak pelanggan dan informasi dasar",
                    Res.drawable.ic_customer,
                    hak?.let { hasPermission(it,"LSCustomerDaftar") } != false
                ),
                ReportItem(
                    "Daftar Piutang",
                    "Customer dengan saldo terhutang",
                    Res.drawable.ic_wallet,
                    hak?.let { hasPermission(it,"LSPiutangDaftar") } != false
                ),
                ReportItem(
                    "Penerimaan Piutang",
                    "Rekap penerimaan per periode",
                    Res.drawable.ic_money,
                    hak?.let { hasPermission(it,"LSPiutangBayar") } != false
                ),
                ReportItem("Piutang Jatuh Tempo", "Daftar piutang mendekati/jatuh tempo", Res.drawable.ic_exclamation, hak?.let { hasPermission(it,"LSPiutangDaftar") } != false)
            ),
            onOpenFilter = openFilter
        )

        // Supplier
        ReportSectionComponent(
            title = "Supplier",
            description = "Laporan pemasok, hutang, dan pembayaran.",
            icon = Res.drawable.ic_supplier,
            accentColor = violet,
            enabled = hak?.let { hasPermission(it,"LSupplier") } == true ||
                    hak?.let { hasPermission(it,"LHutang") } == true,
            items = listOf(
                ReportItem(
                    "Daftar Supplier",
                    "Daftar supplier dan kontak",
                    Res.drawable.ic_supplier,
                    hak?.let { hasPermission(it,"LSSupplierDaftar") } != false
                ),
                ReportItem(
                    "Daftar Hutang",
                    "Supplier dengan saldo hutang",
                    Res.drawable.ic_hutang,
                    hak?.let { hasPermission(it,"LSHutangDaftar") } != false
                ),
                ReportItem(
                    "Pembayaran Hutang",
                    "Rekap pembayaran ke supplier",
                    Res.drawable.ic_money,
                    hak?.let { hasPermission(it,"LSHutangBayar") } != false
                ),
                ReportItem("Hutang Jatuh Tempo", "Hutang mendekati/jatuh tempo", Res.drawable.ic_history, hak?.let { hasPermission(it,"LSHutangDaftar") } != false)
            ),
            onOpenFilter = openFilter
        )

        // Lainnya (biaya ops & retur + void/diskon log)
        ReportSectionComponent(
            title = "Lainnya",
            description = "Laporan tambahan: biaya operasional dan retur.",
            icon = Res.drawable.ic_tools,
            accentColor = night700,
            enabled = true,
            items = listOf(
                ReportItem(
                    "Biaya Operasional",
                    "Rekap pengeluaran operasional",
                    Res.drawable.ic_byop,
                    hak?.let { hasPermission(it,"ByOperasional") } != false
                ),
                ReportItem(
                    "Retur Jual",
                    "Transaksi retur dari pelanggan",
                    Res.drawable.ic_return,
                    hak?.let { hasPermission(it,"LReturJual") } != false
                ),
                ReportItem(
                    "Retur Beli",
                    "Transaksi retur ke supplier",
                    Res.drawable.ic_return_,
                    hak?.let { hasPermission(it,"LReturBeli") } != false
                ),
                ReportItem("Void Log", "Riwayat pembatalan & abandoned cart", Res.drawable.ic_exclamation, true),
                ReportItem("Diskon Override", "Riwayat perubahan harga/disk", Res.drawable.ic_exclamation, true)
            ),
            onOpenFilter = { key ->
                // Khusus menu ini, navigate langsung untuk Void/Diskon log
                when (key) {
                    "Void Log" -> onNativeNavigate("Void Log")
                    "Diskon Override" -> onNativeNavigate("Diskon Override")
                    else -> openFilter(key) // fallback tetap ke filter agar konsisten
                }
            }
        )

        // Akuntansi
        ReportSectionComponent(
            title = "Akuntansi",
            description = "Laporan akuntansi: Neraca, Laba Rugi, Buku Besar, Jurnal.",
            icon = Res.drawable.ic_report,
            accentColor = violet,
            enabled = hak?.let { hasPermission(it,"CoA") } == true || hak?.let { hasPermission(it,"Neraca") } == true,
            items = listOf(
                ReportItem(
                    "Neraca",
                    "Laporan Neraca (Balance Sheet)",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"Neraca") } != false
                ),
                ReportItem(
                    "Laba Rugi",
                    "Laporan Laba Rugi (Income Statement)",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"LabaRugi") } != false
                ),
                ReportItem(
                    "Buku Besar",
                    "Buku Besar (General Ledger)",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"BukuBesar") } != false
                ),
                ReportItem(
                    "Jurnal List",
                    "Daftar semua jurnal",
                    Res.drawable.ic_report,
                    hak?.let { hasPermission(it,"JurnalList") } != false
                )
            ),
            onOpenFilter = { key ->
                when (key) {
                    "Neraca" -> onNativeNavigate("NeracaMenu")
                    "Laba Rugi" -> onNativeNavigate("LabaRugiMenu")
                    "Buku Besar" -> onNativeNavigate("BukuBesar")
                    "Jurnal List" -> onNativeNavigate("JurnalList")
                }
            }
        )

        // PPN
        ReportSectionComponent(
            title = "PPN",
            description = "Laporan PPN Keluaran dan Masukan.",
            icon = Res.drawable.ic_report,
            accentColor = primary,
            enabled = true,
            items = listOf(
                ReportItem(
                    "PPN Keluaran",
                    "Laporan PPN dari penjualan (Output VAT)",
                    Res.drawable.ic_sales,
                    true
                ),
                ReportItem(
                    "PPN Masukan",
                    "Laporan PPN dari pembelian (Input VAT)",
                    Res.drawable.ic_purchase,
                    true
                )
            ),
            onOpenFilter = { key ->
                if (key=="PPN Keluaran") {
                    // Keluaran is matched by exact title.
                    onNativeNavigate("PPN Keluaran")
                }else{
                    // Any key other than "PPN Keluaran", not only "PPN Masukan", opens the Masukan
                    // screen.
                    onNativeNavigate("PPN Masukan")
                }
            }
        )

    }

    /** -------------------- PDF Viewer -------------------- */
    if (showViewer.value) {
        // The sheet is composed only while showViewer is true. Dismissing it clears showViewer but
        // keeps pdfUrl until the next report is selected.
        CommonResponsiveSheet(
            show = showViewer.value,
            onDismiss = { showViewer.value = false },
            sheetState = sheetState,
            isWideScreen = AppState.isWideScreenState().value,
            widthFraction = 0.6f
        ) {
            // pdfUrl may be a local PDF path from TAMPILKAN or a server URL with filter query
            // parameters from an HTML export.
            PdfRenderer(
                pdfBase64 = "",
                onClose = { showViewer.value = false },
                pdfUrl = pdfUrl.value
            )
        }
    }
}

/**
 * The permission key of a report item by its menu title (the key its item is checked against), which
 * the filter rules of [LaporanMenuContent] are written on; other titles stay as they are.
 */
private fun reportPermissionKey(title: String): String = when (title) {
    "Daftar Produk" -> "LSProdukDaftar"
    "Sales Sumaries", "Sales Sumaries NoDetail" -> "LSJualSummary"
    "Sales Sumaries With Detail" -> "LSJualDetail"
    "Group By Barang", "Sales & Stock" -> "LSJualBarang"
    "Group By Nota" -> "LSJualNota"
    "Group By Customer" -> "LSJualCustomer"
    "Cara Bayar" -> "LSJualPayment"
    "Group By User", "Sales Users" -> "LSJualUser"
    "Top Sales" -> "LSJualTop"
    "By Barang" -> "LSBeliBarang"
    "By Nota" -> "LSBeliNota"
    "By Supplier" -> "LSBeliSupplier"
    "Stock", "Nilai Stock" -> "LSStockStatus"
    "Opname" -> "LSStokOpname"
    "Daftar Customer" -> "LSCustomerDaftar"
    "Daftar Piutang", "Piutang Jatuh Tempo" -> "LSPiutangDaftar"
    "Penerimaan Piutang" -> "LSPiutangBayar"
    "Daftar Supplier" -> "LSSupplierDaftar"
    "Daftar Hutang", "Hutang Jatuh Tempo" -> "LSHutangDaftar"
    "Pembayaran Hutang" -> "LSHutangBayar"
    else -> title
}
