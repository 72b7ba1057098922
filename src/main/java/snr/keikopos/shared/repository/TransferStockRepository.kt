/*
 * Records stock transfers as a head with detail lines and keeps the stock table in step. Each live
 * transfer has taken its lines' qty from the source location and added it at the destination.
 * Save, delete and restore each run in one database transaction around moveStock, so rows and
 * stock change together.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel

/**
 * Stock transfers between locations. A live transfer has moved its lines' qty from
 * lokasiAsal to lokasiTujuan in the stock table; deleting moves it back.
 */
class TransferStockRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    /** Saves the transfer; saving a number again replaces its lines and their stock moves. */
    suspend fun saveTransaction(head: TransferStockHeadModel, details: List<TransferStockDetailModel>) =
        withContext(Dispatchers.IO) {
            db.transaction {
                // A live earlier save of this number is reversed first, while its old lines still
                // exist; once they are deleted below there would be nothing left to move back.
                if (db.query("SELECT 1 FROM transfer_stock_head WHERE no_trx = ? AND is_deleted = 0", head.noTrx) { 1 }.isNotEmpty()) {
                    moveStock(head.noTrx, -1.0)
                }
                db.execute("DELETE FROM transfer_stock_detail WHERE no_trx = ?", head.noTrx)
                // isDeleted is forced to 0 and the row left unsynced, so saving over a deleted
                // transfer revives it and the moveStock below applies the new lines.
                db.upsertRow("transfer_stock_head", listOf("no_trx"), JsonObject(head.toJsonRow() + ("isDeleted" to JsonPrimitive(0))), synced = false)
                details.forEach { db.save("transfer_stock_detail", "id", it) }
                moveStock(head.noTrx, 1.0)
            }
        }

    /** Transfers whose number or note holds [query], newest first; dates as `yyyy-MM-dd`. */
    suspend fun getRecentHistory(
        query: String, page: Int, pageSize: Int, fromDate: String?, toDate: String?
    ): PagedResultModel<TransferStockHeadModel>? = withContext(Dispatchers.IO) {
        // Only the yyyy-MM-dd prefix is compared; a blank bound becomes null, and the `? IS NULL`
        // test then drops that side of the range.
        val from = fromDate?.takeIf { it.isNotBlank() }?.take(10)
        val to = toDate?.takeIf { it.isNotBlank() }?.take(10)
        val like = "%$query%"
        val where = "FROM transfer_stock_head WHERE (no_trx LIKE ? OR COALESCE(keterangan, '') LIKE ?) " +
            "AND (? IS NULL OR substr(tanggal, 1, 10) >= ?) AND (? IS NULL OR substr(tanggal, 1, 10) <= ?)"
        val args = arrayOf<Any?>(like, like, from, from, to, to)
        val total = db.query("SELECT COUNT(*) $where", *args) { it.getInt(1) }.first()
        // Page 1 or lower gives offset 0; page 3 with pageSize 20 skips 40 rows.
        val items = db.select<TransferStockHeadModel>(
            "SELECT * $where ORDER BY tanggal DESC, no_trx DESC LIMIT ? OFFSET ?",
            *args, pageSize, (page - 1).coerceAtLeast(0) * pageSize
        )
        // Ceiling division: 45 rows at 20 per page give 3 pages, and no rows still give 1.
        PagedResultModel(items, ((total + pageSize - 1) / pageSize).coerceAtLeast(1))
    }

    suspend fun getDetails(noTrx: String): List<TransferStockDetailModel> = withContext(Dispatchers.IO) {
        db.select<TransferStockDetailModel>("SELECT * FROM transfer_stock_detail WHERE no_trx = ? ORDER BY no_urut", noTrx)
    }

    suspend fun deleteTransaction(id: String) = setDeleted(id, true)

    suspend fun undeleteTransaction(id: String) = setDeleted(id, false)

    suspend fun uploadUnsynced() {
        (TRANSFER_STOCK_TABLES + STOCK).forEach { sync.upload(it) }
    }

    /** [id] is the head's id or number; a transfer already in that state is left alone. */
    private suspend fun setDeleted(id: String, deleted: Boolean) = withContext(Dispatchers.IO) {
        db.transaction {
            // Only a head in the opposite state matches, so a repeated delete or restore finds
            // nothing and leaves stock untouched.
            val noTrx = db.query(
                "SELECT no_trx FROM transfer_stock_head WHERE (id = ? OR no_trx = ?) AND is_deleted = ?", id, id, !deleted
            ) { it.getString(1) }.firstOrNull() ?: return@transaction
            db.markDeleted("transfer_stock_head", "no_trx", noTrx, deleted)
            moveStock(noTrx, if (deleted) -1.0 else 1.0)
        }
    }

    /** Moves the lines of [noTrx] from source to destination ([sign] 1) or back ([sign] -1). */
    private fun moveStock(noTrx: String, sign: Double) {
        // A line's own locations win over the head's; with sign 1 and qty 5 the source loses 5 and
        // the destination gains 5, and sign -1 reverses both.
        db.query(
            "SELECT d.kode_barang, COALESCE(d.qty, 0), COALESCE(d.lokasi_asal, h.lokasi_asal), COALESCE(d.lokasi_tujuan, h.lokasi_tujuan) " +
                "FROM transfer_stock_detail d JOIN transfer_stock_head h ON h.no_trx = d.no_trx WHERE d.no_trx = ?", noTrx
        ) { Move(it.getString(1), it.getDouble(2), it.getString(3), it.getString(4)) }.forEach { m ->
            db.addStock(m.kode, m.asal, -sign * m.qty)
            db.addStock(m.kode, m.tujuan, sign * m.qty)
        }
    }
}

private class Move(val kode: String?, val qty: Double, val asal: String?, val tujuan: String?)
