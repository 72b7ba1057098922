package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.PagedResultModel

/**
 * Purchases and debt payments. A live purchase has raised the stock of its lines at their
 * locations and the supplier's saldo (debt) by its kredit; deleting takes both back.
 */
class BeliRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    /**
     * Created once per repository and used by both upload and download.
     */
    private val sync = TableSync(ctx)

    suspend fun uploadUnsynced() {
        (BELI_TABLES + STOCK + PURCHASE_MASTER_TABLES).forEach { sync.upload(it) }
    }

    /** Fetches the purchases, debt payments and stock changed on the server. */
    suspend fun downloadDeltas() {
        (BELI_TABLES + STOCK + PURCHASE_MASTER_TABLES).forEach { sync.download(it) }
    }

    /**
     * A purchase that is already deleted is left alone, so its stock and saldo are never taken
     * back twice.
     */
    suspend fun deleteTransaction(noTrx: String) = setDeleted(noTrx, true)

    suspend fun undeleteTransaction(noTrx: String) = setDeleted(noTrx, false)

    /**
     * Saves the purchase in one go: head and lines, stock per line location, the supplier's debt,
     * each item's HPP (the line's cost per base unit) and the staged selling prices ([barangUpdates];
     * a null price keeps the old one) and unit prices ([multiPriceUpdates]). Saving a number again
     * first takes back what the earlier save did.
     */
    suspend fun saveTransaction(
        head: BeliHeadModel,
        details: List<BeliDetailModel>,
        barangUpdates: List<BarangModel> = emptyList(),
        multiPriceUpdates: List<BarangMultiPriceModel> = emptyList()
    ) = withContext(Dispatchers.IO) {
        // Everything below is one transaction. If any step fails, the old purchase keeps its
        // lines, stock and saldo.
        db.transaction {
            // Only a live purchase still has its effects. A deleted one had them taken back on
            // delete, and undoing again would subtract twice.
            if (isLive(head.noTrx)) apply(head.noTrx, -1.0)
            // Must come after the take-back above, which reads these lines, and before the new
            // lines are saved. Lines dropped in the edit disappear.
            db.execute("DELETE FROM beli_detail WHERE no_trx = ?", head.noTrx)
            // Saving the number of a deleted purchase revives it, matching the apply(+1) below.
            db.save("beli_head", "no_trx", head.copy(isDeleted = false))
            details.forEach { db.save("beli_detail", "id", it) }
            // Reads back what was stored. Example: an old kredit of 500, re-saved as 300, gives
            // -500 then +300, so the saldo is net +300.
            apply(head.noTrx, 1.0)
            // One timestamp for every item row this save touches.
            val now = System.currentTimeMillis()
            details.forEach { d ->
                if (!d.kodeBarang.isNullOrBlank() && d.hpp != null) {
                    // If an item is on two lines, the later line's hpp wins. A non-null hpp in
                    // barangUpdates below overrides both.
                    db.execute("UPDATE barang SET hpp = ?, is_synced = 0, updated_at = ? WHERE kode = ?", d.hpp, now, d.kodeBarang)
                }
            }
            // COALESCE keeps the stored value for each null field of b.
            barangUpdates.forEach { b ->
                db.execute(
                    "UPDATE barang SET hpp = COALESCE(?, hpp), harga = COALESCE(?, harga), harga_grosir = COALESCE(?, harga_grosir), " +
                        "harga_special = COALESCE(?, harga_special), is_synced = 0, updated_at = ? WHERE kode = ?",
                    b.hpp, b.harga, b.hargaGrosir, b.hargaSpecial, now, b.kode
                )
            }
            // Saved as given. Unlike saveBarang, they are not compared with the stored prices.
            multiPriceUpdates.forEach { db.save("barang_multi_price", "id", it) }
        }
    }

    /** Purchases (deleted ones too) whose number or supplier holds [query], newest first; dates "yyyy-MM-dd HH:mm:ss", blank for open. */
    suspend fun getHistory(
        query: String, page: Int, pageSize: Int, fromDate: String?, toDate: String?
    ): PagedResultModel<BeliHeadModel> = withContext(Dispatchers.IO) {
        val (where, args) = historyFilter(query, fromDate, toDate)
        // Counts deleted purchases too, matching the listed rows.
        val total = db.query("SELECT COUNT(*) $where", *args) { it.getInt(1) }.first()
        val items = db.select<BeliHeadModel>(
            "SELECT * $where ORDER BY tanggal DESC, no_trx DESC LIMIT ? OFFSET ?",
            *args, pageSize, (page - 1).coerceAtLeast(0) * pageSize
        )
        // Pages round up and are at least 1. Example: 41 rows at 20 a page give 3 pages; 0 rows
        // give 1.
        PagedResultModel(items, ((total + pageSize - 1) / pageSize).coerceAtLeast(1))
    }

    /** Sums over the live purchases of [getHistory]'s filter: total, paid (cash + non-cash), kredit. */
    suspend fun getHistoryTotals(query: String, fromDate: String?, toDate: String?): List<Double> = withContext(Dispatchers.IO) {
        val (where, args) = historyFilter(query, fromDate, toDate)
        // The filter is extended with is_deleted = 0, so the totals skip deleted purchases even
        // though the history lists them.
        db.query(
            "SELECT COALESCE(SUM(total), 0), COALESCE(SUM(COALESCE(tunai, 0) + COALESCE(non_tunai, 0)), 0), " +
                "COALESCE(SUM(COALESCE(kredit, 0)), 0) $where AND is_deleted = 0", *args
        ) { listOf(it.getDouble(1), it.getDouble(2), it.getDouble(3)) }.first()
    }

    suspend fun getDetails(noTrx: String): List<BeliDetailModel> = withContext(Dispatchers.IO) {
        db.select<BeliDetailModel>("SELECT * FROM beli_detail WHERE no_trx = ? ORDER BY no_urut", noTrx)
    }

    /** Today's purchases of [userId] paid in cash or non-cash (no credit part). */
    suspend fun getTodayBeliCash(userId: String): Result<List<BeliHeadModel>> = withContext(Dispatchers.IO) {
        // A failure comes back as Result.failure instead of being thrown.
        runCatching {
            db.todayRows<BeliHeadModel>("SELECT * FROM beli_head WHERE is_deleted = 0 AND COALESCE(kredit, 0) = 0", userId)
        }
    }

    /** Today's debt payments to suppliers by [userId]. */
    suspend fun getTodayHutang(userId: String): Result<List<HutangModel>> = withContext(Dispatchers.IO) {
        runCatching {
            db.todayRows<HutangModel>("SELECT * FROM hutang_bayar WHERE is_deleted = 0", userId)
        }
    }

    private fun historyFilter(query: String, fromDate: String?, toDate: String?): Pair<String, Array<Any?>> {
        // A blank bound becomes null, which turns its `? IS NULL` test true and removes that
        // bound.
        val from = fromDate?.takeIf { it.isNotBlank() }
        val to = toDate?.takeIf { it.isNotBlank() }
        // Trimmed. An empty query gives "%%", which matches every row; a null supplier name is
        // coalesced to '' so it still matches.
        val like = "%${query.trim()}%"
        // Dates compare as text, which orders correctly in this format. A bound without a time
        // sorts below every time of that day.
        return "FROM beli_head WHERE (no_trx LIKE ? OR COALESCE(nama_supplier, '') LIKE ?) " +
            "AND (? IS NULL OR tanggal >= ?) AND (? IS NULL OR tanggal <= ?)" to arrayOf(like, like, from, from, to, to)
    }

    private fun isLive(noTrx: String) =
        db.query("SELECT 1 FROM beli_head WHERE no_trx = ? AND is_deleted = 0", noTrx) { 1 }.isNotEmpty()

    /** A purchase already in that state is left alone. */
    private suspend fun setDeleted(noTrx: String, deleted: Boolean) = withContext(Dispatchers.IO) {
        db.transaction {
            // Looks for the purchase in the opposite state. If it is missing, or already in the
            // wanted state, nothing changes.
            if (db.query("SELECT 1 FROM beli_head WHERE no_trx = ? AND is_deleted = ?", noTrx, !deleted) { 1 }.isEmpty()) {
                return@transaction
            }
            db.markDeleted("beli_head", "no_trx", noTrx, deleted)
            // Uses the same sign convention as saveTransaction: deleting takes back, restoring
            // adds again.
            apply(noTrx, if (deleted) -1.0 else 1.0)
        }
    }

    /** Adds ([sign] 1) or takes back ([sign] -1) the stock of the lines of [noTrx] and its kredit to the supplier's saldo. */
    private fun apply(noTrx: String, sign: Double) {
        // A null qty counts as 0, so that line moves no stock.
        db.query("SELECT kode_barang, COALESCE(qty, 0), kode_lokasi FROM beli_detail WHERE no_trx = ?", noTrx) {
            Triple(it.getString(1), it.getDouble(2), it.getString(3))
        }.forEach { (kode, qty, lokasi) -> db.addStock(kode, lokasi, sign * qty) }
        // The head is read whether or not it is deleted. A blank supplier or a zero kredit leaves
        // every saldo alone.
        db.query("SELECT supplier, COALESCE(kredit, 0) FROM beli_head WHERE no_trx = ?", noTrx) {
            it.getString(1) to it.getDouble(2)
        }.firstOrNull()?.let { (supplier, kredit) ->
            if (!supplier.isNullOrBlank() && kredit != 0.0) {
                db.addSaldo("supplier", supplier, sign * kredit)
            }
        }
    }
}

/** Master rows a purchase changes: the supplier's saldo, item prices and unit prices. */
private val PURCHASE_MASTER_TABLES = listOf("supplier", "barang", "barang_multi_price").map(::syncTableOf)
