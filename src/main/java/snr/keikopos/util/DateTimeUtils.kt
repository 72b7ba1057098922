package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object DateTimeUtils {
    private val dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Local time as "yyyy-MM-dd HH:mm:ss"; callers take the first 10 characters for the date. */
    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(dateTimeFormat)
}
