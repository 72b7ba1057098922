package snr.keikopos.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

object IdGenerator {
    private val format = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneId.systemDefault())
    private val lastMillis = AtomicLong(0)

    /**
     * Number such as "PB-20250131-142305123": prefix, date and time to the millisecond. Two calls
     * in the same millisecond get consecutive times, so numbers never repeat within this process.
     */
    fun generateTrxNo(type: TransactionType): String {
        val millis = lastMillis.updateAndGet { last -> maxOf(last + 1, System.currentTimeMillis()) }
        return "${type.prefix}-${format.format(Instant.ofEpochMilli(millis))}"
    }
}
