/*
 * Exports one local list report. It takes a snapshot of the filter states, builds the report data
 * on the IO dispatcher, and writes it with ListReportGenerator according to type. For TAMPILKAN
 * the PDF path goes into reportUrl and showViewer is raised afterwards. Any exception ends the
 * export with a log line and a stack trace.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ListReportFilter
import snr.keikopos.feature.laporan.ListReportGenerator
import snr.keikopos.feature.laporan.buildListReport
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.services.FileDownloader
import snr.keikopos.util.logToFile

/**
 * Builds the tabular report named by [selectedReport] from the local database and writes it like
 * the other local reports: PDF into the report folder and opened, EXCEL and CSV into the temp folder
 * (Excel opened), TAMPILKAN as a PDF shown in the viewer. Failures are logged only.
 */
suspend fun exportTabularReport(
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    selectedReport: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedJenis: MutableState<String>,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedUserId: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    try {
        // A snapshot of the current filter values, taken before the switch to IO.
        val filter = ListReportFilter(
            dari = dari.value, sampai = sampai.value, customer = selectedCustomer.value, supplier = selectedSupplier.value,
            userId = selectedUserId.value, barang = selectedBarang.value, jenis = selectedJenis.value
        )
        val data = withContext(Dispatchers.IO) { buildListReport(DatabaseHelper.database, selectedReport.value, filter) }
        // A null result means the selected name is not a locally built table report. This is
        // logged and the export stops before any file is written.
        if (data == null) {
            logToFile("LaporanSection", "${selectedReport.value} bukan laporan tabel lokal")
            return
        }
        logToFile("LaporanSection", "${selectedReport.value} type=$type mulai generate, rows=${data.rows.size}, groups=${data.groups.size}")
        val gen = ListReportGenerator()
        withContext(Dispatchers.IO) {
            // An unknown type matches no branch, so nothing is written, yet the completion line
            // below is still logged.
            when (type) {
                "CSV" -> "${getTempDir()}/$fileName.csv".let { gen.generateCsv(data, it); fileDownloader.openLocalFile(it) }
                "PDF" -> "${getDefaultReportDir()}/$fileName.pdf".let { gen.generatePdf(data, it); fileDownloader.openLocalFile(it) }
                "EXCEL" -> "${getTempDir()}/$fileName.xlsx".let { gen.generateXlsx(data, it); fileDownloader.openLocalFile(it) }
                "TAMPILKAN" -> "${getDefaultReportDir()}/$fileName.pdf".let { gen.generatePdf(data, it); reportUrl.value = it }
            }
        }
        // Raised after the IO block returns, so reportUrl already holds the new PDF path when the
        // viewer opens.
        if (type == "TAMPILKAN") showViewer.value = true
        logToFile("LaporanSection", "${selectedReport.value} $type selesai")
    } catch (e: Exception) {
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
        e.printStackTrace()
    }
}
