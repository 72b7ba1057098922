/*
 * Sets the shared date-time string at once and again every minute, running until the calling
 * coroutine is cancelled.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import snr.keikopos.global.getCurrentDateTimeString

suspend fun updateDateTimePeriodically(dateTime: MutableState<String>) {
    while (true) {
        dateTime.value = getCurrentDateTimeString()
        delay(60_000)  // 1 minute
    }
}
