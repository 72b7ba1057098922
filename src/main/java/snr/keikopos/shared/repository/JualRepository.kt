package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import java.util.UUID

/** Unit of a service (PPOB) line: it moves no stock. */
const val SATUAN_LAYAN = "LAYAN"

/**
 * Sales. A live sale has taken its lines' qty × konversi out of the stock at each line's location
 * and added its [JualHeadModel.kredit] to the customer's saldo; deleting it puts both back.
 */
class JualRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val sync = TableSync(ctx)
    private val db get() = ctx.db

    /**
     * Stock and customer rows go up with the sales because saving, deleting and undeleting a sale
     * change both of them.
     */
    suspend fun uploadUnsynced() {
        (JUAL_TABLES + STOCK + syncTableOf("customer")).forEach { sync.upload(it) }
    }

    /** The sales (and voids) changed on the server since the last download. */
    suspend fun downloadDelta() {
        JUAL_TABLES.forEach { sync.download(it) }
    }

    /** Today's sales of [userId] with a non-cash part. */
    suspend fun getTodayNonTunaiSales(userId: String): Result<List<JualHeadModel>> = todaySales(userId, "non_tunai")

    /** Today's sales of [userId] with a credit (piutang) part. */
    suspend fun getTodayKreditSales(userId: String): Result<List<JualHeadModel>> = todaySales(userId, "kredit")

    private suspend fun todaySales(userId: String, amountColumn: String) = withContext(Dispatchers.IO) {
        runCatching {
            // amountColumn is pasted into the SQL text, so it may only ever be one of the fixed
            // column names passed by the two callers above.
            ctx.db.todayRows<JualHeadModel>("SELECT * FROM jual_head WHERE is_deleted = 0 AND COALESCE($amountColumn, 0) > 0", userId)
        }
    }

    /**
     * Saves the sale as a local change. Saving a number again (editing a sale) first undoes the
     * stock and receivable of its earlier lines, then replaces them.
     */
    suspend fun saveSale(head: JualHeadModel, details: List<JualDetailModel>) = withContext(Dispatchers.IO) {
        db.transaction {
            // The old effects must be undone before the DELETE below, because applyEffects reads
            // the lines still in jual_detail; after the DELETE there would be nothing to put back.
            if (isLive(head.noTrx)) applyEffects(head.noTrx, -1.0)
            db.execute("DELETE FROM jual_detail WHERE no_trx = ?", head.noTrx)
            // A resaved number becomes live even if it was deleted. Its effects were already
            // undone when it was deleted, and isLive was false above, so nothing is undone twice.
            db.save("jual_head", "no_trx", head.copy(isDeleted = false))
            // Lines are renumbered 1..n in list order. A blank id gets a fresh UUID, so every line
            // is its own row.
            details.forEachIndexed { i, d ->
                val line = d.copy(id = d.id.ifBlank { UUID.randomUUID().toString() }, noTrx = head.noTrx, noUrut = i + 1,
                    tanggal = d.tanggal ?: head.tanggal, kodeLokasi = d.kodeLokasi ?: head.lokasi)
                // For example, hpp 2,500 × qty 3 × konversi 12 gives subHpp 90,000. A null hpp
                // counts as 0.
                val subHpp = (line.hpp ?: 0.0) * line.qty * line.konversi
                db.upsertRow("jual_detail", listOf("id"), JsonObject(line.toJsonRow() + ("subHpp" to JsonPrimitive(subHpp))), synced = false)
            }
            // This runs after the new lines are written, so the stock and saldo follow exactly the
            // lines now saved.
            applyEffects(head.noTrx, 1.0)
            // Finishing a sale drops any pending cart kept under the same number.
            db.execute("DELETE FROM jual_pending WHERE no_trx = ?", head.noTrx)
        }
    }

    suspend fun getDetails(noTrx: String): List<JualDetailModel> = withContext(Dispatchers.IO) {
        db.select<JualDetailModel>("SELECT * FROM jual_detail WHERE no_trx = ? ORDER BY no_urut", noTrx)
    }

    /**
     * Sales dated in [from]..[to] ("yyyy-MM-dd…", blank: open), deleted ones included, newest first;
     * [query] is matched against the number, or with [byCustomer] against the customer's name and kode.
     */
    suspend fun getHistory(from: String, to: String, query: String, byCustomer: Boolean): List<JualHeadModel> =
        withContext(Dispatchers.IO) {
            val like = "%${query.trim()}%"
            db.select<JualHeadModel>(
                "SELECT * FROM jual_head WHERE ${periodAndQuery(byCustomer)} ORDER BY tanggal DESC, no_trx DESC",
                *periodArgs(from, to, like)
            )
        }

    /** Marks the sale deleted and undoes its stock and receivable; one already deleted is left alone. */
    suspend fun deleteSale(noTrx: String) = setDeleted(noTrx, true)

    /** Brings a deleted sale back, with its stock and receivable. */
    suspend fun undeleteSale(noTrx: String) = setDeleted(noTrx, false)

    private suspend fun setDeleted(noTrx: String, deleted: Boolean) = withContext(Dispatchers.IO) {
        db.transaction {
            // This acts only when the flag differs from the target. Deleting twice, or undeleting
            // a live sale, returns false and moves nothing, so effects are never applied twice.
            if (db.query("SELECT 1 FROM jual_head WHERE no_trx = ? AND is_deleted = ?", noTrx, !deleted) { 1 }.isEmpty()) {
                return@transaction false
            }
            db.markDeleted("jual_head", "no_trx", noTrx, deleted)
            applyEffects(noTrx, if (deleted) -1.0 else 1.0)
            true
        }
    }

    /** Keeps the cart as a pending sale on this machine; it moves nothing until it is finished. */
    suspend fun savePending(head: JualHeadModel, details: List<JualDetailModel>) = withContext(Dispatchers.IO) {
        db.execute(
            "INSERT OR REPLACE INTO jual_pending (no_trx, tanggal, customer, nama_customer, user_id, lokasi, total, disc_akhir, disc_item, ppn, details, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            head.noTrx, head.tanggal, head.customer, head.namaCustomer, head.userId, head.lokasi, head.total, head.discAkhir,
            head.discItem, head.ppn,
            repoJson.encodeToString(ListSerializer(JualDetailModel.serializer()), details), System.currentTimeMillis()
        )
    }

    /** Pending sales filtered as [getHistory] filters sales, newest first. */
    suspend fun getPendingList(from: String, to: String, query: String, byCustomer: Boolean): List<JualHeadModel> =
        withContext(Dispatchers.IO) {
            db.select<JualHeadModel>(
                "SELECT no_trx, tanggal, customer, nama_customer, user_id, lokasi, total, disc_akhir, disc_item, ppn FROM jual_pending " +
                    "WHERE ${periodAndQuery(byCustomer)} ORDER BY tanggal DESC",
                *periodArgs(from, to, "%${query.trim()}%")
            )
        }

    suspend fun getPendingDetails(noTrx: String): List<JualDetailModel> = withContext(Dispatchers.IO) {
        // No pending row, or a null details column, gives an empty list.
        db.query("SELECT details FROM jual_pending WHERE no_trx = ?", noTrx) { it.getString(1) }.firstOrNull()
            ?.let { repoJson.decodeFromString(ListSerializer(JualDetailModel.serializer()), it) }.orEmpty()
    }

    suspend fun deletePending(noTrx: String) = withContext(Dispatchers.IO) {
        db.execute("DELETE FROM jual_pending WHERE no_trx = ?", noTrx)
    }

    /** Records a void (of a sale, a draft or a line) in `void_log`. */
    suspend fun logVoid(
        voidType: String, noTrx: String, total: Double, totalItem: Int, namaCustomer: String?, alasan: String,
        userId: String?, authorizedBy: String?, tanggal: String
    ) = withContext(Dispatchers.IO) {
        db.execute(
            "INSERT INTO void_log (id, tanggal, void_type, no_trx, total, total_item, nama_customer, alasan, user_id, authorized_by, is_synced, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            UUID.randomUUID().toString(), tanggal, voidType, noTrx, total, totalItem, namaCustomer, alasan, userId, authorizedBy,
            System.currentTimeMillis()
        )
    }

    /** What the voids of [voidType] recorded against [noTrx] came to. */
    suspend fun getVoidedTotal(noTrx: String, voidType: String): Double = withContext(Dispatchers.IO) {
        // COALESCE makes a sale with no voids read 0.0, so the query always yields one row for
        // first().
        db.query("SELECT COALESCE(SUM(total), 0) FROM void_log WHERE no_trx = ? AND void_type = ?", noTrx, voidType) { it.getDouble(1) }.first()
    }

    /** Records a discount or price a supervisor allowed above the cashier's limit. */
    suspend fun logDiscountOverride(
        noTrx: String, kodeBarang: String?, hargaAwal: Double, hargaBaru: Double, discount: Double,
        userId: String?, authorizedBy: String?, tanggal: String
    ) = withContext(Dispatchers.IO) {
        db.execute(
            "INSERT INTO discount_override_log (id, tanggal, no_trx, kode_barang, harga_awal, harga_baru, discount, user_id, authorized_by, is_synced, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            UUID.randomUUID().toString(), tanggal, noTrx, kodeBarang, hargaAwal, hargaBaru, discount, userId, authorizedBy,
            System.currentTimeMillis()
        )
    }

    private fun isLive(noTrx: String) =
        db.query("SELECT 1 FROM jual_head WHERE no_trx = ? AND is_deleted = 0", noTrx) { 1 }.isNotEmpty()

    /** Takes the sale's lines out of stock and adds its credit to the customer ([sign] 1), or undoes that (-1). */
    private fun applyEffects(noTrx: String, sign: Double) {
        // A null qty counts as 0 and a null konversi as 1. A line without its own location uses
        // the head's lokasi.
        db.query(
            "SELECT d.kode_barang, COALESCE(d.qty, 0) * COALESCE(d.konversi, 1), COALESCE(d.kode_lokasi, h.lokasi), d.satuan " +
                "FROM jual_detail d JOIN jual_head h ON h.no_trx = d.no_trx WHERE d.no_trx = ?", noTrx
        ) { Triple(it.getString(1), it.getDouble(2), it.getString(3)) to it.getString(4) }
            .filter { it.second != SATUAN_LAYAN }
            .forEach { (line, _) -> db.addStock(line.first, line.third, -sign * line.second) }
        // The saldo changes only when the sale names a customer and its kredit is not zero.
        db.query("SELECT customer, COALESCE(kredit, 0) FROM jual_head WHERE no_trx = ?", noTrx) { it.getString(1) to it.getDouble(2) }
            .firstOrNull()?.takeIf { it.second != 0.0 && !it.first.isNullOrBlank() }
            ?.let { (kode, kredit) -> db.addSaldo("customer", kode, sign * kredit) }
    }

    /**
     * A blank bound makes that side always pass. Without byCustomer both LIKE placeholders test
     * no_trx, so periodArgs keeps the same six arguments either way.
     */
    private fun periodAndQuery(byCustomer: Boolean) =
        "(? = '' OR tanggal >= ?) AND (? = '' OR tanggal <= ?) AND " +
            if (byCustomer) "(COALESCE(nama_customer, '') LIKE ? OR COALESCE(customer, '') LIKE ?)" else "(no_trx LIKE ? OR no_trx LIKE ?)"

    /**
     * The order must match the placeholders of periodAndQuery: from twice, to twice, like twice.
     */
    private fun periodArgs(from: String, to: String, like: String) = arrayOf<Any?>(from, from, to, to, like, like)
}
