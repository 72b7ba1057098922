package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.StockOpnameModel

/**
 * Rows per page of [StockOpnameRepository.getPagedHistory].
 */
private const val PAGE_SIZE = 20

/**
 * Stock counts: one count of one item is a head (`stock_opname_head`) with one line. Saving adds
 * the difference ([StockOpnameModel.selisih]) to the stock at the location; deleting takes it back.
 */
class StockOpnameRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    suspend fun saveTransaction(trx: StockOpnameModel) = withContext(Dispatchers.IO) {
        db.transaction {
            val row = trx.toJsonRow()
            // The head is written live (isDeleted 0), so saving a deleted count's number again
            // revives it; the detail row is the same JSON keyed by id.
            db.upsertRow("stock_opname_head", listOf("no_so"), JsonObject(row + ("isDeleted" to JsonPrimitive(0))), synced = false)
            db.upsertRow("stock_opname_detail", listOf("id"), row, synced = false)
            // A null difference moves no stock; head, line and stock change commit together in one
            // transaction.
            db.addStock(trx.kodeBarang, trx.idLokasi, trx.selisih ?: 0.0)
        }
    }

    /** Uploads the counts and stock not yet on the server. */
    suspend fun syncPending() {
        (STOCK_OPNAME_TABLES + STOCK).forEach { sync.upload(it) }
    }

    /** Counts whose number, item kode or name holds [search], newest first, [PAGE_SIZE] a page. */
    suspend fun getPagedHistory(
        search: String, page: Int, fromDate: String? = null, toDate: String? = null
    ): PagedResultModel<StockOpnameModel>? = withContext(Dispatchers.IO) {
        // Only the date part is compared, so a full "yyyy-MM-dd HH:mm:ss" value works as a bound.
        val from = fromDate?.takeIf { it.isNotBlank() }?.take(10)
        val to = toDate?.takeIf { it.isNotBlank() }?.take(10)
        val like = "%$search%"
        val where = "FROM stock_opname_detail d JOIN stock_opname_head h ON h.no_so = d.no_so " +
            "WHERE (h.no_so LIKE ? OR d.kode_barang LIKE ? OR d.nama_barang LIKE ?) " +
            "AND (? IS NULL OR substr(h.tanggal, 1, 10) >= ?) AND (? IS NULL OR substr(h.tanggal, 1, 10) <= ?)"
        // Each date is bound twice, once for the IS NULL test and once for the comparison, in
        // placeholder order.
        val args = arrayOf<Any?>(like, like, like, from, from, to, to)
        val total = db.query("SELECT COUNT(*) $where", *args) { it.getInt(1) }.first()
        // Page 1 or below starts at offset 0; page 3 starts at 40.
        val items = db.select<StockOpnameModel>(
            "SELECT d.*, h.tanggal, h.id_lokasi, h.keterangan, h.create_by, h.is_deleted $where ORDER BY h.tanggal DESC, h.no_so DESC LIMIT ? OFFSET ?",
            *args, PAGE_SIZE, (page - 1).coerceAtLeast(0) * PAGE_SIZE
        )
        // Page count rounds up and is at least 1: 0 rows give 1 page, 41 rows give 3.
        PagedResultModel(items, ((total + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1))
    }

    /** Deletes ([isDeleted] true) or restores the count [noSO]; a second call with the same flag does nothing. */
    suspend fun deleteTransaction(noSO: String?, isDeleted: Boolean) = withContext(Dispatchers.IO) {
        if (noSO == null) return@withContext
        db.transaction {
            // The head is looked up only in the opposite state, so a repeated call stops here and
            // stock is never reversed twice; a null location becomes "".
            val lokasi = db.query(
                "SELECT COALESCE(id_lokasi, '') FROM stock_opname_head WHERE no_so = ? AND is_deleted = ?", noSO, !isDeleted
            ) { it.getString(1) }.firstOrNull() ?: return@transaction
            db.markDeleted("stock_opname_head", "no_so", noSO, isDeleted)
            // Deleting subtracts each line's difference; restoring adds it back.
            db.query("SELECT kode_barang, COALESCE(selisih, 0) FROM stock_opname_detail WHERE no_so = ?", noSO) {
                it.getString(1) to it.getDouble(2)
            }.forEach { (kode, selisih) -> db.addStock(kode, lokasi, if (isDeleted) -selisih else selisih) }
        }
    }
}
