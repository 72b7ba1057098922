package snr.keikopos.util

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val logTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * Appends one line "time [tag] message" to keikopos.log in the data directory (the system property
 * keikopos.home, else ~/.keikopos). A failed write is only printed, never thrown.
 */
fun logToFile(tag: String, message: String) {
    val line = "${LocalDateTime.now().format(logTimeFormat)} [$tag] $message"
    try {
        val dir = File(System.getProperty("keikopos.home") ?: File(System.getProperty("user.home"), ".keikopos").path)
        dir.mkdirs()
        synchronized(logTimeFormat) {
            File(dir, "keikopos.log").appendText(line + "\n")
        }
    } catch (e: Exception) {
        println("logToFile gagal: ${e.message} | $line")
    }
}
