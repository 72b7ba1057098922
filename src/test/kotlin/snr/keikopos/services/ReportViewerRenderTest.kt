package snr.keikopos.services

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import snr.keikopos.feature.laporan.ReportRows
import snr.keikopos.feature.laporan.ReportRows.Line
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.sections.generateSalesReport
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * "Tampilkan" of a local report hands the viewer the PDF file as it is; a web report is fetched from
 * the server stand-in and turned into a PDF. (Turning pages into images needs a display, so it is
 * left to a try under Xvfb.)
 */
class ReportViewerRenderTest {
    private val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"

    @Test
    fun `a local PDF and a server web report both render to pages`() = runBlocking {
        // A random day in a far future year keeps this sale apart from other rows in the shared
        // database.
        val day = "${(2100..2899).random()}-04-01"
        ReportRows.sale(ReportRows.uid("V"), "$day 09:00:00", listOf(Line("A", "Kopi", 1.0, 10000.0, 7000.0)), tunai = 10000.0)
        val url = mutableStateOf("")
        val show = mutableStateOf(false)
        generateSalesReport(SalesSummaryLevel.SUMMARY, "TAMPILKAN", ReportRows.uid("view"), FileDownloader(), mutableStateOf(day),
            mutableStateOf("$day 23:59:59"), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf("Sales Sumaries"), url, show)
        assertTrue(show.value)
        // A local report is written under the default report directory.
        assertTrue(url.value.startsWith(getDefaultReportDir()))
        // localPdf accepts both a plain path and a file: URI, and gives null for an http URL.
        assertEquals(File(url.value), LocalReportRenderer.localPdf(url.value))
        assertEquals(File(url.value), LocalReportRenderer.localPdf(File(url.value).toURI().toString()))

        // The HTML path: the web report route of the server, as the viewer fetches it.
        val tenant = URLEncoder.encode("viewer-${UUID.randomUUID()}@example.com", "UTF-8")
        val web = "$root/$tenant/api/WebReport/Sales/Sumaries/Sumaries?Type=HTML&UID=u1&Dari=$day&Sampai=$day"
        assertEquals(null, LocalReportRenderer.localPdf(web))
        val pdf = LocalReportRenderer.renderHtmlToPdf(web)!!
        // Every PDF starts with the bytes "%PDF-".
        assertEquals("%PDF-", String(pdf.copyOfRange(0, 5)))
    }
}
