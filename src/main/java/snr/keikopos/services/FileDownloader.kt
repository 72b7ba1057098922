package snr.keikopos.services

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.feature.laporan.getDefaultReportDir
import snr.keikopos.util.logToFile
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.concurrent.thread

/** Saves server reports into the report folder and opens report files with the desktop's program. */
open class FileDownloader {
    /** Opens [path] with the program the desktop has for its type; does nothing without a desktop. */
    open fun openLocalFile(path: String) {
        try {
            // The checks run in this order because Desktop.getDesktop throws on a headless system.
            // A failing open is logged, not thrown.
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
            ) {
                Desktop.getDesktop().open(File(path))
            } else {
                logToFile("FileDownloader", "Tidak ada desktop untuk membuka $path")
            }
        } catch (e: Exception) {
            logToFile("FileDownloader", "Gagal membuka $path: ${e.message}")
        }
    }

    /**
     * Fetches [url] with the [headers] (GET) in the background, saves the body as [fileName] in the
     * report folder and opens it. A failure is only logged.
     */
    open fun downloadFile(url: String, fileName: String, headers: Map<String, String>) {
        // A daemon thread, so a pending download doesn't keep the JVM alive. The caller returns at
        // once.
        thread(name = "report-download", isDaemon = true) {
            try {
                // Colons are replaced because Windows file names can't hold them, e.g. "12:30"
                // becomes "12-30". A file of the same name is overwritten.
                val file = download(url, File(getDefaultReportDir(), fileName.replace(":", "-")), headers)
                openLocalFile(file.path)
            } catch (e: Exception) {
                logToFile("FileDownloader", "Gagal mengunduh $url: ${e.message}")
            }
        }
    }

    /** The blocking part of [downloadFile]: the saved file, or an error for a status other than 2xx. */
    fun download(url: String, target: File, headers: Map<String, String>): File {
        // 60 s for the whole request and 10 s for connecting. Each download uses a new client.
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(60)).GET()
        headers.forEach { (k, v) -> request.header(k, v) }
        val response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            .send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        // A non-2xx status throws before anything is written, so an error page never replaces a
        // saved report.
        check(response.statusCode() in 200..299) { "HTTP ${response.statusCode()}" }
        target.parentFile?.mkdirs()
        target.writeBytes(response.body())
        return target
    }
}

/** One [FileDownloader] kept for the caller's composition. */
@Composable
fun rememberFileDownloader(): FileDownloader = remember { FileDownloader() }
