package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliDetailModel
import snr.keikopos.models.ReturBeliModel

/**
 * Purchase returns. A live return has taken its lines' qty out of the stock at each line's
 * location; deleting puts it back, restoring takes it out again.
 */
class ReturBeliRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    /** Saves the return; saving a number again replaces its lines and their stock moves. */
    suspend fun saveTransaction(head: ReturBeliHeadModel, details: List<ReturBeliModel>) = withContext(Dispatchers.IO) {
        db.transaction {
            // Only a live return has taken stock out. It is put back first, while the old lines
            // still exist for moveStock to read.
            if (db.query("SELECT 1 FROM retur_beli_head WHERE no_trx = ? AND is_deleted = 0", head.noTrx) { 1 }.isNotEmpty()) {
                moveStock(head.noTrx, -1.0)
            }
            // Old lines go, so lines dropped from the return neither linger nor move stock again.
            db.execute("DELETE FROM retur_beli_detail WHERE no_trx = ?", head.noTrx)
            // Forced live. A deleted number saved again had its stock already back, which is why
            // the put-back above checks is_deleted = 0.
            db.save("retur_beli_head", "no_trx", head.copy(isDeleted = false))
            details.forEach { db.save("retur_beli_detail", "id", it) }
            // Reads the lines just saved, so only the new quantities leave stock.
            moveStock(head.noTrx, 1.0)
        }
    }

    /**
     * Base units of [kodeBarang] bought from [supplier] in live purchases, less what live returns
     * other than [exceptNoTrx] have already sent back.
     */
    suspend fun getReturnableQty(supplier: String, kodeBarang: String, exceptNoTrx: String = ""): Double =
        withContext(Dispatchers.IO) {
            // Deleted purchases are not counted. A purchase with no supplier matches supplier "".
            val bought = db.query(
                "SELECT COALESCE(SUM(d.qty), 0) FROM beli_detail d JOIN beli_head h ON h.no_trx = d.no_trx " +
                    "WHERE h.is_deleted = 0 AND COALESCE(h.supplier, '') = ? AND d.kode_barang = ?", supplier, kodeBarang
            ) { it.getDouble(1) }.first()
            // Pass the number of the return being edited so its own lines do not count against it.
            // E.g. bought 10, other returns 3: 7 returnable.
            val returned = db.query(
                "SELECT COALESCE(SUM(d.qty), 0) FROM retur_beli_detail d JOIN retur_beli_head h ON h.no_trx = d.no_trx " +
                    "WHERE h.is_deleted = 0 AND COALESCE(h.supplier, '') = ? AND d.kode_barang = ? AND h.no_trx <> ?",
                supplier, kodeBarang, exceptNoTrx
            ) { it.getDouble(1) }.first()
            // Can be negative when purchases were deleted after returns were made.
            bought - returned
        }

    /** Returns whose number or supplier holds [search], newest first; dates as `yyyy-MM-dd…`. */
    suspend fun getPagedHistory(
        search: String, page: Int, pageSize: Int, fromDate: String?, toDate: String?
    ): PagedResultModel<ReturBeliHeadModel> = withContext(Dispatchers.IO) {
        // take(10) keeps the `yyyy-MM-dd` part of a date-time. A blank or null bound becomes null
        // and sets no limit.
        val from = fromDate?.takeIf { it.isNotBlank() }?.take(10)
        val to = toDate?.takeIf { it.isNotBlank() }?.take(10)
        val like = "%$search%"
        // `? IS NULL` makes a null bound switch its filter off, so every bound is passed twice.
        // Deleted returns are listed too.
        val where = "FROM retur_beli_head WHERE (no_trx LIKE ? OR COALESCE(nama_supplier, supplier, '') LIKE ?) " +
            "AND (? IS NULL OR substr(tanggal, 1, 10) >= ?) AND (? IS NULL OR substr(tanggal, 1, 10) <= ?)"
        // The same arguments serve both the count and the page query.
        val args = arrayOf<Any?>(like, like, from, from, to, to)
        val total = db.query("SELECT COUNT(*) $where", *args) { it.getInt(1) }.first()
        // A page of 0 or less reads as page 1. E.g. page 3 of 20 gives OFFSET 40.
        val items = db.select<ReturBeliHeadModel>(
            "SELECT * $where ORDER BY tanggal DESC, no_trx DESC LIMIT ? OFFSET ?",
            *args, pageSize, (page - 1).coerceAtLeast(0) * pageSize
        )
        // Ceiling division with at least one page: 41 rows of 20 give 3 pages, 0 rows give 1.
        PagedResultModel(items, ((total + pageSize - 1) / pageSize).coerceAtLeast(1))
    }

    suspend fun getDetails(noTrx: String): List<ReturBeliDetailModel> = withContext(Dispatchers.IO) {
        db.select<ReturBeliDetailModel>("SELECT * FROM retur_beli_detail WHERE no_trx = ? ORDER BY no_urut", noTrx)
    }

    /** Deletes a live return; false when no such live return exists. */
    suspend fun deleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, true)

    /** Restores a deleted return; false when no such deleted return exists. */
    suspend fun undeleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, false)

    /**
     * Return tables first, then the stock they changed.
     */
    suspend fun uploadUnsynced() {
        (TRANSACTION_TABLES.filter { it.table.startsWith("retur_beli") } + STOCK).forEach { sync.upload(it) }
    }

    private suspend fun setDeleted(noTrx: String, deleted: Boolean): Boolean = withContext(Dispatchers.IO) {
        db.transaction {
            // A return already in the requested state returns false and moves no stock, so
            // repeating a call is harmless.
            if (db.query("SELECT 1 FROM retur_beli_head WHERE no_trx = ? AND is_deleted = ?", noTrx, !deleted) { 1 }.isEmpty()) {
                return@transaction false
            }
            db.markDeleted("retur_beli_head", "no_trx", noTrx, deleted)
            // Deleting puts the qty back (-1); restoring takes it out again (1).
            moveStock(noTrx, if (deleted) -1.0 else 1.0)
            true
        }
    }

    /** Takes the lines of [noTrx] out of stock ([sign] 1) or puts them back ([sign] -1). */
    private fun moveStock(noTrx: String, sign: Double) {
        // A null qty counts as 0.
        db.query("SELECT kode_barang, COALESCE(qty, 0), kode_lokasi FROM retur_beli_detail WHERE no_trx = ?", noTrx) {
            Triple(it.getString(1), it.getDouble(2), it.getString(3))
        }.forEach { (kode, qty, lokasi) -> db.addStock(kode, lokasi, -sign * qty) }
    }
}
