/*
 * Builds a sales report for a date range from the local database and filters it by customer, user
 * and item. It groups the data into rows by the chosen grouping, then writes them as CSV, PDF or
 * Excel and opens the file, or writes a PDF and passes its path to the viewer state. Filter values
 * come from Compose MutableState holders, and results go back through reportUrl and showViewer for
 * the calling UI to observe. Any exception is logged and swallowed, leaving that state unchanged.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesGroupReportData
import snr.keikopos.feature.laporan.penjualan.SalesGroupRow
import snr.keikopos.feature.laporan.penjualan.SalesGroupedReportGenerator
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.services.FileDownloader
import snr.keikopos.util.logToFile

suspend fun generateLaporanReport(
    groupByType: SalesGroupBy,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedSort: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    try {
        val jualDao = DatabaseHelper.database.jualDao()
        val barangDao = DatabaseHelper.database.barangDao()

        val heads = jualDao.selectHeadsByPeriod(dari.value, sampai.value)
        val details = jualDao.selectDetailsByPeriod(dari.value, sampai.value)
        
        // An empty selection disables that filter; a null userId is compared as "", so it never
        // matches a non-empty user selection.
        val filteredHeads = heads.filter { h ->
            (selectedCustomer.value.isEmpty() || h.customer == selectedCustomer.value) &&
            (selectedUserId.value.isEmpty() || (h.userId ?: "") == selectedUserId.value)
        }
        val validJualNo = filteredHeads.map { it.noTrx }.toSet()
        
        // Because && binds tighter than ||, the header check is skipped only when both customer
        // and user are empty; otherwise a detail survives only if its transaction passed the
        // header filter.
        val filteredDetails = details.filter { d ->
            (selectedBarang.value.isEmpty() || d.kodeBarang == selectedBarang.value) &&
            (selectedCustomer.value.isEmpty() && selectedUserId.value.isEmpty() || validJualNo.contains(d.noTrx))
        }

        val groups = when (groupByType) {
            SalesGroupBy.BARANG -> {
                // Null item codes collapse into one "" group, and the label falls back to the code
                // when the first row has no name. Profit is subTotal minus subHpp: 10000 sold at
                // 7000 cost gives 3000.
                filteredDetails.groupBy { it.kodeBarang ?: "" }.map { (k, items) ->
                    SalesGroupRow(items.firstOrNull()?.namaBarang ?: k, items.sumOf { it.subTotal ?: 0.0 }, items.sumOf { it.qty ?: 0.0 }, profit = items.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) })
                }.sortedByDescending { it.nilai }
            }
            SalesGroupBy.TOP_SALES -> {
                val summaries = filteredDetails.groupBy { it.kodeBarang ?: "" }.map { (k, items) ->
                    SalesGroupRow(items.firstOrNull()?.namaBarang ?: k, items.sumOf { it.subTotal ?: 0.0 }, items.sumOf { it.qty ?: 0.0 }, profit = items.sumOf { (it.subTotal ?: 0.0) - (it.subHpp ?: 0.0) })
                }
                // Any unrecognised sort key falls through to quantity descending; "NamaBrg" and
                // "KodeBrg" both sort by the label, which holds the item name when present.
                val sorted = when (selectedSort.value) {
                    "SubTotal" -> summaries.sortedByDescending { it.nilai }
                    "NamaBrg", "KodeBrg" -> summaries.sortedBy { it.label }
                    "Laba" -> summaries.sortedByDescending { it.profit }
                    else -> summaries.sortedByDescending { it.qty }
                }
                // Only the first 20 rows are kept, after sorting.
                sorted.take(20)
            }
            SalesGroupBy.CARA_BAYAR -> {
                // This grouping reads headers only, so the item filter has no effect here, and it
                // always yields exactly two rows, even when both totals are zero.
                val tunai = filteredHeads.sumOf { it.tunai ?: 0.0 }
                val nonTunai = filteredHeads.sumOf { it.nonTunai ?: 0.0 }
                listOf(SalesGroupRow("TUNAI", tunai, tunai = tunai), SalesGroupRow("NON TUNAI", nonTunai, nonTunai = nonTunai))
            }
            SalesGroupBy.NOTA -> {
                filteredDetails.groupBy { it.noTrx }.map { (n, items) ->
                    val h = filteredHeads.find { it.noTrx == n }
                    SalesGroupRow("$n - ${h?.namaCustomer ?: "UMUM"}", items.sumOf { it.subTotal ?: 0.0 })
                }.sortedByDescending { it.nilai }
            }
            SalesGroupBy.CUSTOMER -> {
                // Sales with a null customer are dropped before grouping; count is the number of
                // transactions per customer.
                filteredHeads.filter { it.customer != null }.groupBy { it.customer ?: "000" }.map { (_, ci) ->
                    SalesGroupRow(ci.firstOrNull()?.namaCustomer ?: "UMUM", ci.sumOf { it.total }, count = ci.size)
                }.sortedByDescending { it.nilai }
            }
            SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> {
                // Transactions with no userId are grouped under "admin".
                filteredHeads.groupBy { it.userId ?: "admin" }.map { (u, ui) ->
                    SalesGroupRow(u, ui.sumOf { it.total }, count = ui.size)
                }.sortedByDescending { it.nilai }
            }
            SalesGroupBy.SALES_STOCK -> {
                val allStock = barangDao.selectAllVBarang()
                // If two stock entries share a code, associateBy keeps the last one.
                val stockMap = allStock.associateBy { it.kode }
                filteredDetails.groupBy { it.kodeBarang ?: "" }.map { (k, items) ->
                    val stok = stockMap[k]?.stok ?: 0.0
                    // Here the value is quantity sold and the third argument is current stock. The
                    // remainder is truncated by toInt: stock 10.0 with 3.5 sold gives 6.5, stored
                    // as 6.
                    SalesGroupRow(items.firstOrNull()?.namaBarang ?: k, items.sumOf { it.qty ?: 0.0 }, stok, (stok - (items.sumOf { it.qty ?: 0.0 })).toInt())
                }.sortedByDescending { it.qty.toDouble() }
            }
        }
        
        val data = SalesGroupReportData(dari.value, sampai.value, groupByType, groups)
        // PDFs go to the report directory, while CSV and Excel files go to the temp directory.
        val pdfOutDir = getDefaultReportDir()
        val xlsOutDir = getTempDir()
        logToFile("LaporanSection", "${selectedReport.value} type=$type mulai generate, groups=${groups.size}")
        // A type other than the four handled here generates nothing and raises no error.
        when (type) {
            "CSV" -> {
                val p = "$xlsOutDir/$fileName.csv"
                // Like the PDF and Excel outputs, the CSV is opened once written.
                SalesGroupedReportGenerator().generateCsv(data, p)
                fileDownloader.openLocalFile(p)
                logToFile("LaporanSection", "${selectedReport.value} CSV selesai: $p")
            }
            "PDF" -> {
                val p = "$pdfOutDir/$fileName.pdf"
                SalesGroupedReportGenerator().generatePdf(data, p)
                fileDownloader.openLocalFile(p)
                logToFile("LaporanSection", "${selectedReport.value} PDF selesai: $p")
            }
            "EXCEL" -> {
                val p = "$xlsOutDir/$fileName.xlsx"
                SalesGroupedReportGenerator().generateXlsx(data, p)
                fileDownloader.openLocalFile(p)
                logToFile("LaporanSection", "${selectedReport.value} EXCEL selesai: $p")
            }
            "TAMPILKAN" -> {
                val p = "$pdfOutDir/$fileName.pdf"
                SalesGroupedReportGenerator().generatePdf(data, p)
                // The path is set before showViewer, so the viewer already has the file when it
                // becomes visible; this PDF is not opened externally.
                reportUrl.value = p
                showViewer.value = true
                logToFile("LaporanSection", "${selectedReport.value} TAMPILKAN selesai: $p")
            }
        }
    } catch (e: Exception) {
        // On failure no state is changed, so the viewer stays hidden and only the log records the
        // error.
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
        e.printStackTrace()
    }
}
