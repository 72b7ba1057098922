package snr.keikopos.services

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.text.Charsets

import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.Orientation
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.jsoup.Jsoup
import org.jsoup.helper.W3CDom
import org.jsoup.nodes.Document
import org.xhtmlrenderer.pdf.ITextRenderer
import snr.keikopos.feature.laporan.getDefaultReportDir

/**
 * Renderer laporan lokal menggunakan Flying Saucer (CSS/HTML) dan PDFBox.
 */
object LocalReportRenderer {

    /**
     * Mengambil HTML dari URL, merender ke PDF via Flying Saucer, 
     * lalu mengonversi PDF ke List<ImageBitmap> untuk preview UI.
     */
    fun renderReportUrlToImages(urlString: String): Pair<List<ImageBitmap>, ByteArray?> {
        return try {
            // 1. Render ke PDF bytes menggunakan Flying Saucer; a local PDF file is read as it is
            val pdfBytes = localPdf(urlString)?.readBytes() ?: renderHtmlToPdf(urlString) ?: return Pair(emptyList(), null)

            // 2. Convert PDF bytes ke List<ImageBitmap>
            Pair(pdfToImages(pdfBytes), pdfBytes)
        } catch (e: Exception) {
            println("KeikoReportViewer Error: ${e.message}")
            e.printStackTrace()
            Pair(emptyList(), null)
        }
    }

    fun renderHtmlToPdf(urlString: String): ByteArray? {
        try {
            // 1. Ambil HTML sebagai String lalu parse dengan Jsoup
            val htmlContent = String(URI(urlString).toURL().readBytes(), Charsets.UTF_8)
            val jsoupDoc = Jsoup.parse(htmlContent)
            
            // 2. Bersihkan script (Flying Saucer tidak mendukung JS)
            jsoupDoc.select("script").remove()
            
            // 3. Tambahkan CSS @page ukuran Letter jika HTML belum memilikinya
            if (!htmlContent.contains("@page")) {
                // Prepended so any stylesheet later in the head can still override it.
                jsoupDoc.head().prependElement("style").text("@page { size: 8.5in 11in; margin: 0.5in; }")
            }

            // 4. Konversi Jsoup Document ke W3C Document (Wajib untuk Flying Saucer)
            jsoupDoc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
            val w3cDoc = W3CDom().fromJsoup(jsoupDoc)

            // 5. Gunakan ByteArrayOutputStream untuk menampung hasil PDF
            val os = ByteArrayOutputStream()
            val renderer = ITextRenderer()
            
            // 6. Set dokumen menggunakan objek W3C
            renderer.setDocument(w3cDoc, urlString) 
            
            // 7. Tambahkan Font (Opsional)
            val fontFile = File("C:/Windows/Fonts/segoeui.ttf")
            // The font is added only when the file exists, so on other systems rendering uses the
            // renderer's default fonts.
            if (fontFile.exists()) {
                renderer.fontResolver.addFont(fontFile.absolutePath, true)
            }
            
            renderer.layout()
            renderer.createPDF(os)
            
            val result = os.toByteArray()
            os.close()
            return result
        } catch (e: Exception) {
            println("Gagal merender HTML ke PDF: ${e.message}")
            e.printStackTrace()
            return null
        }
    }

    fun pdfToImages(pdfBytes: ByteArray): List<ImageBitmap> {
        val images = mutableListOf<ImageBitmap>()
        try {
            Loader.loadPDF(pdfBytes).use { document ->
                val pdfRenderer = PDFRenderer(document)
                for (page in 0 until document.numberOfPages) {
                    // Scale 1.5 renders at 108 DPI (72 × 1.5), so a Letter page becomes 918 × 1188
                    // pixels.
                    val bim = pdfRenderer.renderImage(page, 1.5f, ImageType.RGB)
                    images.add(bim.toComposeImageBitmap())
                }
            }
        } catch (e: Exception) {
            println("Gagal konversi PDF ke Image: ${e.message}")
        }
        return images
    }

    /** The file a local report path (or `file:` URI) names, or null for an http(s) URL. */
    fun localPdf(urlString: String): File? {
        if (urlString.startsWith("http://") || urlString.startsWith("https://")) return null
        return if (urlString.startsWith("file:")) File(URI(urlString)) else File(urlString)
    }

    /**
     * Saves [pdfBytes]: where the user picks in a save dialog on a desktop, else as
     * `Laporan_<time>.pdf` in the report folder. The saved file, or null when the dialog was cancelled.
     */
    fun savePdf(pdfBytes: ByteArray): File? {
        val defaultName = "Laporan_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".pdf"
        val target = if (GraphicsEnvironment.isHeadless()) File(getDefaultReportDir(), defaultName) else {
            var chosen: File? = null
            EventQueue.invokeAndWait {
                val dialog = FileDialog(null as Frame?, "Simpan PDF", FileDialog.SAVE)
                dialog.directory = getDefaultReportDir()
                dialog.file = defaultName
                dialog.isVisible = true
                if (dialog.file != null) chosen = File(dialog.directory, dialog.file)
            }
            chosen ?: return null
        }
        target.writeBytes(pdfBytes)
        return target
    }

    /**
     * Mengirim PDF ke printer menggunakan PDFBox dan Java AWT.
     */
    fun printPdf(pdfBytes: ByteArray) {
        try {
            Loader.loadPDF(pdfBytes).use { document ->
                val job = PrinterJob.getPrinterJob()
                val pageable = PDFPageable(document, Orientation.AUTO)
                job.setPageable(pageable)
                
                // Printing happens only if the user confirms the dialog; cancelling is silent.
                if (job.printDialog()) {
                    job.print()
                }
            }
        } catch (e: Exception) {
            println("Gagal mencetak PDF: ${e.message}")
            e.printStackTrace()
        }
    }
}
