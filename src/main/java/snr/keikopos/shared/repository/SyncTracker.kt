/*
 * Counts the rows sent and received per remote table during a sync, as TableSync reports them;
 * startTracking empties both maps and restarts the clock, and getSummary then reads the totals and
 * elapsed time.
 */
package snr.keikopos.shared.repository

import java.util.concurrent.ConcurrentHashMap

/** Counts the rows each table sent and received since [startTracking], for the sync log line. */
object SyncTracker {
    private val uploaded = ConcurrentHashMap<String, Int>()
    private val downloaded = ConcurrentHashMap<String, Int>()
    @Volatile private var startedAt = System.currentTimeMillis()

    fun startTracking() {
        uploaded.clear()
        downloaded.clear()
        startedAt = System.currentTimeMillis()
    }

    internal fun recordUpload(table: String, count: Int) {
        // Zero counts are dropped so tables with nothing moved stay out of the summary; merge adds
        // onto the table's earlier count.
        if (count > 0) uploaded.merge(table, count, Int::plus)
    }

    internal fun recordDownload(table: String, count: Int) {
        if (count > 0) downloaded.merge(table, count, Int::plus)
    }

    /** E.g. "up 3 (jual 2, jual_detail 1), down 0, 0.4 s". */
    fun getSummary(): String {
        // An empty map yields just "0" with no parentheses.
        fun part(m: Map<String, Int>) = m.values.sum().toString() +
            if (m.isEmpty()) "" else m.entries.sortedBy { it.key }.joinToString(", ", " (", ")") { "${it.key} ${it.value}" }
        val seconds = (System.currentTimeMillis() - startedAt) / 1000.0
        return "up ${part(uploaded)}, down ${part(downloaded)}, ${"%.1f".format(seconds)} s"
    }
}
