/*
 * Builds the product report from the current filter selections and writes it as CSV, PDF or Excel,
 * or renders a PDF for the in-app viewer. Products come from the barang repository and are
 * filtered by the jenis, supplier and kode states. Each product is then paired with its
 * multi-price list before one generator method runs. The selected report name is read only for log
 * messages.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.feature.laporan.LaporanProdukGenerator
import snr.keikopos.feature.laporan.LaporanProdukReport
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

// --- LAPORAN PRODUK ---
suspend fun generateLaporanProduk(
    repositorySwitcher: RepositorySwitcher,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    selectedJenisState: MutableState<String>,
    selectedSupplierState: MutableState<String>,
    selectedBarangState: MutableState<String>,
    selectedReportState: MutableState<String>,
    reportUrlState: MutableState<String>,
    showViewerState: MutableState<Boolean>,
) {
    // Any exception is logged and printed but not rethrown, so callers always see a normal return.
    try {
        // Ambil produk sesuai filter
        val barangRepo = repositorySwitcher.barangRepository

        // Products with any isDeleted value other than 0 are dropped before the filters apply.
        val all = barangRepo.getVBarangList().filter { it.isDeleted == 0 }
        // An empty filter value matches every product
        val filtered = all.filter { prod ->
            !((selectedJenisState.value.isNotEmpty() && prod.jenis != selectedJenisState.value) ||
                (selectedSupplierState.value.isNotEmpty() && prod.supplier != selectedSupplierState.value) ||
                (selectedBarangState.value.isNotEmpty() && prod.kode != selectedBarangState.value))
        }
        // The repository is queried once per product, so clearing every filter means one price
        // lookup per product.
        val data = filtered.map { prod ->
            LaporanProdukReport(prod, barangRepo.getMultiPriceByBarang(prod.kode))
        }
        val pdfOutDir = getDefaultReportDir()
        // PDF and TAMPILKAN output goes to the report dir, while CSV and Excel output goes to the
        // temp dir.
        val xlsOutDir = getTempDir()
        logToFile("LaporanSection", "${selectedReportState.value} type=$type mulai generate, fileName=$fileName")
        // An unmatched type writes no file, and only the start log line appears.
        when (type) {
            "CSV" -> {
                // Like the other reports, the CSV goes to the temp dir and is opened.
                val outPath = "$xlsOutDir/$fileName.csv"
                LaporanProdukGenerator().generateCsv(data, outPath)
                fileDownloader.openLocalFile(outPath)
                logToFile("LaporanSection", "${selectedReportState.value} CSV selesai: $outPath")
            }
            "PDF" -> {
                val outPath = "$pdfOutDir/$fileName.pdf"
                LaporanProdukGenerator().generatePdf(data, outPath)
                fileDownloader.openLocalFile(outPath)
                logToFile("LaporanSection", "${selectedReportState.value} PDF selesai: $outPath")
            }
            "EXCEL" -> {
                val outPath = "$xlsOutDir/$fileName.xlsx"
                LaporanProdukGenerator().generateXlsx(data, outPath)
                fileDownloader.openLocalFile(outPath)
                logToFile("LaporanSection", "${selectedReportState.value} EXCEL selesai: $outPath")
            }
            "TAMPILKAN" -> {
                val outPath = "$pdfOutDir/$fileName.pdf"
                LaporanProdukGenerator().generatePdf(data, outPath)
                // The path is set before the viewer is shown, so the viewer already has the file
                // when it opens.
                reportUrlState.value = outPath
                showViewerState.value = true
                logToFile("LaporanSection", "${selectedReportState.value} TAMPILKAN selesai: $outPath")
            }
        }
    } catch (e: Exception) {
        logToFile("LaporanSection", "Gagal generate ${selectedReportState.value} (Daftar Produk): ${e.message}")
        e.printStackTrace()
    }
}
