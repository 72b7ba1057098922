package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel

/**
 * Sales returns. A live return has put its lines' qty back into the stock at each line's
 * location; deleting takes it out again, restoring puts it back.
 */
class ReturJualRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    /** Saves the return; saving a number again replaces its lines and their stock moves. */
    suspend fun saveTransaction(head: ReturJualHeadModel, details: List<ReturJualModel>) = withContext(Dispatchers.IO) {
        db.transaction {
            // A live return has added stock. It is taken out first, while the old lines still
            // exist for moveStock to read.
            if (db.query("SELECT 1 FROM retur_jual_head WHERE no_trx = ? AND is_deleted = 0", head.noTrx) { 1 }.isNotEmpty()) {
                moveStock(head.noTrx, -1.0)
            }
            // Old lines go, so lines dropped from the return neither linger nor move stock again.
            db.execute("DELETE FROM retur_jual_detail WHERE no_trx = ?", head.noTrx)
            // Forced live. A deleted number saved again had its stock already taken out, which is
            // why the take-out above checks is_deleted = 0.
            db.save("retur_jual_head", "no_trx", head.copy(isDeleted = false))
            details.forEach { db.save("retur_jual_detail", "id", it) }
            // Reads the lines just saved, so only the new quantities go back into stock.
            moveStock(head.noTrx, 1.0)
        }
    }

    /**
     * Base units of [kodeBarang] sold to [customer] in live sales, less what live returns other
     * than [exceptNoTrx] have already taken back.
     */
    suspend fun getReturnableQty(customer: String, kodeBarang: String, exceptNoTrx: String = ""): Double =
        withContext(Dispatchers.IO) {
            // Sales are counted in base units, qty × konversi (null konversi = 1), while return
            // lines are summed as they are. E.g. 2 boxes of 12 with 5 returned leave 19.
            val sold = db.query(
                "SELECT COALESCE(SUM(d.qty * COALESCE(d.konversi, 1)), 0) FROM jual_detail d JOIN jual_head h ON h.no_trx = d.no_trx " +
                    "WHERE h.is_deleted = 0 AND COALESCE(h.customer, '') = ? AND d.kode_barang = ?", customer, kodeBarang
            ) { it.getDouble(1) }.first()
            // Pass the number of the return being edited so its own lines do not count against it.
            val returned = db.query(
                "SELECT COALESCE(SUM(d.qty), 0) FROM retur_jual_detail d JOIN retur_jual_head h ON h.no_trx = d.no_trx " +
                    "WHERE h.is_deleted = 0 AND COALESCE(h.customer, '') = ? AND d.kode_barang = ? AND h.no_trx <> ?",
                customer, kodeBarang, exceptNoTrx
            ) { it.getDouble(1) }.first()
            // Can be negative when sales were deleted after returns were made.
            sold - returned
        }

    /** Returns whose number or customer holds [search], newest first; dates as `yyyy-MM-dd…`. */
    suspend fun getPagedHistory(
        search: String, page: Int, pageSize: Int, fromDate: String?, toDate: String?
    ): PagedResultModel<ReturJualHeadModel> = withContext(Dispatchers.IO) {
        // take(10) keeps the `yyyy-MM-dd` part. A blank or null bound becomes null and sets no
        // limit.
        val from = fromDate?.takeIf { it.isNotBlank() }?.take(10)
        val to = toDate?.takeIf { it.isNotBlank() }?.take(10)
        val like = "%$search%"
        // `? IS NULL` switches off a null bound, so each bound is passed twice. Deleted returns
        // are listed too.
        val where = "FROM retur_jual_head WHERE (no_trx LIKE ? OR COALESCE(nama_customer, customer, '') LIKE ?) " +
            "AND (? IS NULL OR substr(tanggal, 1, 10) >= ?) AND (? IS NULL OR substr(tanggal, 1, 10) <= ?)"
        val args = arrayOf<Any?>(like, like, from, from, to, to)
        val total = db.query("SELECT COUNT(*) $where", *args) { it.getInt(1) }.first()
        // A page of 0 or less reads as page 1. E.g. page 2 of 25 gives OFFSET 25.
        val items = db.select<ReturJualHeadModel>(
            "SELECT * $where ORDER BY tanggal DESC, no_trx DESC LIMIT ? OFFSET ?",
            *args, pageSize, (page - 1).coerceAtLeast(0) * pageSize
        )
        // Ceiling division with at least one page: 26 rows of 25 give 2 pages.
        PagedResultModel(items, ((total + pageSize - 1) / pageSize).coerceAtLeast(1))
    }

    suspend fun getDetails(noTrx: String): List<ReturJualModel> = withContext(Dispatchers.IO) {
        db.select<ReturJualModel>("SELECT * FROM retur_jual_detail WHERE no_trx = ? ORDER BY no_urut", noTrx)
    }

    /** Deletes a live return; false when no such live return exists. */
    suspend fun deleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, true)

    /** Restores a deleted return; false when no such deleted return exists. */
    suspend fun undeleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, false)

    /**
     * Return tables first, then the stock they changed.
     */
    suspend fun uploadUnsynced() {
        (RETUR_JUAL_TABLES + STOCK).forEach { sync.upload(it) }
    }

    private suspend fun setDeleted(noTrx: String, deleted: Boolean): Boolean = withContext(Dispatchers.IO) {
        db.transaction {
            // A return already in the requested state returns false and moves no stock.
            if (db.query("SELECT 1 FROM retur_jual_head WHERE no_trx = ? AND is_deleted = ?", noTrx, !deleted) { 1 }.isEmpty()) {
                return@transaction false
            }
            db.markDeleted("retur_jual_head", "no_trx", noTrx, deleted)
            // Deleting takes the qty out (-1); restoring puts it back (1).
            moveStock(noTrx, if (deleted) -1.0 else 1.0)
            true
        }
    }

    /** Puts the lines of [noTrx] back into stock ([sign] 1) or takes them out again ([sign] -1). */
    private fun moveStock(noTrx: String, sign: Double) {
        db.query("SELECT kode_barang, COALESCE(qty, 0), kode_lokasi FROM retur_jual_detail WHERE no_trx = ?", noTrx) {
            Triple(it.getString(1), it.getDouble(2), it.getString(3))
        }.forEach { (kode, qty, lokasi) -> db.addStock(kode, lokasi, sign * qty) }
    }
}
