package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.feature.laporan.penjualan.SalesDetailItem
import snr.keikopos.feature.laporan.penjualan.SalesSummaryData
import snr.keikopos.feature.laporan.penjualan.SalesSummaryGenerator
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.services.FileDownloader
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
                        subDiscount = d.subDiscount ?: 0.0,
                        subTotal = d.subTotal ?: 0.0,
                        subHpp = d.subHpp ?: 0.0,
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
            totalCash = filteredHead.sumOf { it.tunai ?: 0.0 },
            totalNonCash = filteredHead.sumOf { it.nonTunai ?: 0.0 },
            totalHpp = totalHpp,
            grossProfit = netSales - totalHpp,
            averageTransaction = if (totalTrx > 0) netSales / totalTrx else 0.0,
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
