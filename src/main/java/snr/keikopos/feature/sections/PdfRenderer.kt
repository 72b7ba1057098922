package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.services.ReportViewer
import java.io.File
import java.util.Base64

/**
 * Shows a report in the [ReportViewer]: the file or server URL [pdfUrl], or else the PDF carried as
 * [pdfBase64] (written to a temp file first).
 */
@Composable
fun PdfRenderer(pdfBase64: String, onClose: () -> Unit, pdfUrl: String) {
    // Keyed on both inputs, so the temp file is written once per pair and not on each
    // recomposition. Every new pair writes a new timestamped file, and nothing here deletes them.
    val url = remember(pdfBase64, pdfUrl) {
        // A non-blank pdfUrl wins, and pdfBase64 is then ignored.
        pdfUrl.ifBlank {
            // Base64 decoding throws on malformed input.
            File(getTempDir(), "laporan_${System.currentTimeMillis()}.pdf").apply { writeBytes(Base64.getDecoder().decode(pdfBase64)) }.path
        }
    }
    ReportViewer(reportUrl = url, onDismiss = onClose)
}
