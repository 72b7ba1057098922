package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/** One page of a transaction history, the number of pages, and the sum of its live (not deleted) rows. */
data class HistoryPage<T>(val items: List<T>, val totalPages: Int, val totalSum: Double)

/**
 * Page [page] of the rows of [table] matching [filter] (an SQL condition on [args]) with `tanggal`
 * between [from] and [to] ("yyyy-MM-dd HH:mm:ss"; blank: no bound), newest first; [sumColumn] is
 * summed over the non-deleted rows of every page.
 */
internal inline fun <reified T> KeikoDatabase.historyPage(
    table: String, filter: String, args: List<Any?>, sumColumn: String,
    from: String?, to: String?, page: Int, pageSize: Int
): HistoryPage<T> {
    /**
     * A blank bound becomes null, which makes its `? IS NULL` test true and drops the bound.
     */
    val f = from?.takeIf { it.isNotBlank() }
    val t = to?.takeIf { it.isNotBlank() }
    val where = "FROM $table WHERE ($filter) AND (? IS NULL OR tanggal >= ?) AND (? IS NULL OR tanggal <= ?)"
    /**
     * The order must follow the placeholders: the filter's args first, then from twice and to
     * twice.
     */
    val all = (args + listOf(f, f, t, t)).toTypedArray()
    /**
     * COUNT includes deleted rows. CASE with no ELSE gives NULL for them, which SUM skips.
     */
    val (count, sum) = query("SELECT COUNT(*), COALESCE(SUM(CASE WHEN is_deleted = 0 THEN $sumColumn END), 0) $where", *all) {
        it.getInt(1) to it.getDouble(2)
    }.first()
    val items = select<T>(
        "SELECT * $where ORDER BY tanggal DESC, no_trx DESC LIMIT ? OFFSET ?",
        *all, pageSize, (page - 1).coerceAtLeast(0) * pageSize
    )
    /**
     * Rounds up, with at least one page. Example: 45 rows at 20 a page give 3.
     */
    return HistoryPage(items, ((count + pageSize - 1) / pageSize).coerceAtLeast(1), sum)
}
