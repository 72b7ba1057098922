package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** Items: the `v_barang` view (item with total stock) and the `barang` table. */
class BarangRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /**
     * A getter, so ctx.db is read at each use rather than captured when the repository is built.
     */
    private val db get() = ctx.db

    suspend fun getVBarangList(): List<v_BarangModel> = withContext(Dispatchers.IO) {
        // This query has no is_deleted condition, unlike the autocomplete queries on the same
        // view.
        db.select<v_BarangModel>("SELECT * FROM v_barang ORDER BY nama")
    }

    /** The item with its total stock and its unit prices. */
    suspend fun getVBarangByKode(kode: String): v_BarangModel? = withContext(Dispatchers.IO) {
        db.select<v_BarangModel>("SELECT * FROM v_barang WHERE kode = ?", kode).firstOrNull()
            ?.copy(multiPrices = multiPrices(kode))
    }

    /** The item with its stock at [lokasi] and the unit prices valid there. */
    suspend fun getVBarangByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel? = withContext(Dispatchers.IO) {
        // The view's total stock is replaced by the live stock row at this location, or 0.0 when
        // there is none. A price with a blank lokasi applies at every location.
        db.select<v_BarangModel>("SELECT * FROM v_barang WHERE kode = ?", kode).firstOrNull()?.copy(
            stok = db.query("SELECT stok FROM stock WHERE kode = ? AND lokasi = ? AND is_deleted = 0", kode, lokasi) { it.getDouble(1) }
                .firstOrNull() ?: 0.0,
            multiPrices = multiPrices(kode).filter { it.lokasi.isNullOrBlank() || it.lokasi == lokasi }
        )
    }

    suspend fun getBarangByKode(kode: String): BarangModel? = withContext(Dispatchers.IO) {
        db.select<BarangModel>("SELECT * FROM barang WHERE kode = ? AND is_deleted = 0", kode).firstOrNull()
            ?.copy(multiPrices = multiPrices(kode))
    }

    suspend fun getMultiPriceByBarang(kode: String): List<BarangMultiPriceModel> = withContext(Dispatchers.IO) { multiPrices(kode) }

    /** Live items whose kode or name matches the LIKE [pattern] (null: all). */
    suspend fun getBarangCountForAutocomplete(pattern: String?): Long = withContext(Dispatchers.IO) {
        // The pattern is bound three times. A null pattern makes the first test true, so every
        // live item counts. The caller supplies any % wildcards.
        db.query("SELECT COUNT(*) FROM v_barang WHERE is_deleted = 0 AND (? IS NULL OR kode LIKE ? OR nama LIKE ?)",
            pattern, pattern, pattern) { it.getLong(1) }.first()
    }

    suspend fun getBarangItemsForAutocomplete(limit: Long, offset: Long, pattern: String?): List<v_BarangModel> =
        withContext(Dispatchers.IO) {
            // Uses the same filter as the count above, so the pages add up to that count.
            db.select<v_BarangModel>(
                "SELECT * FROM v_barang WHERE is_deleted = 0 AND (? IS NULL OR kode LIKE ? OR nama LIKE ?) " +
                    "ORDER BY nama LIMIT ? OFFSET ?", pattern, pattern, pattern, limit, offset
            )
        }

    suspend fun getBarangCount(): Long = withContext(Dispatchers.IO) {
        db.query("SELECT COUNT(*) FROM barang WHERE is_deleted = 0") { it.getLong(1) }.first()
    }

    /**
     * Saves [barang] as a live item (a deleted one comes back), its unit prices and its stock per
     * location, in one transaction. Unit prices and stock rows equal to the stored ones are left
     * as they are, so a save does not resend stock that other devices may be changing.
     */
    suspend fun saveBarang(barang: BarangModel, stocks: List<StockPerLokasi> = emptyList()) = withContext(Dispatchers.IO) {
        // Item, unit prices and stock commit together or not at all.
        db.transaction {
            db.save("barang", "kode", barang)
            // Read before any price is saved, so the comparison is against the rows as they were
            // stored.
            val stored = multiPrices(barang.kode)
            // The item's kode is forced onto each price, so a price cannot be saved under another
            // item. Equality uses the model's equals.
            barang.multiPrices.orEmpty().map { it.copy(kodeBarang = barang.kode) }
                .filter { it !in stored }
                .forEach { db.save("barang_multi_price", "id", it) }
            // Rows with a blank location are skipped.
            stocks.filter { it.lokasi.isNotBlank() }.forEach { s ->
                val current = db.query("SELECT stok FROM stock WHERE kode = ? AND lokasi = ? AND is_deleted = 0", barang.kode, s.lokasi) { it.getDouble(1) }
                // With no live row, singleOrNull is null, which never equals a stok. So a missing
                // row is always written, even with stok 0.
                if (current.singleOrNull() != s.stok) {
                    // Upserts on (kode, lokasi) with isDeleted 0, so a deleted row comes back.
                    // synced = false queues it for upload.
                    db.upsertRow("stock", listOf("kode", "lokasi"), buildJsonObject {
                        put("kode", barang.kode); put("lokasi", s.lokasi); put("stok", s.stok); put("isDeleted", 0)
                    }, synced = false)
                }
            }
        }
    }

    /** Marks the item deleted (a local change that syncs); its prices and stock rows stay. */
    suspend fun deleteBarang(kode: String): Int = withContext(Dispatchers.IO) { db.markDeleted("barang", "kode", kode, true) }

    /** Sends the unsynced items, categories, unit prices and stock; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() {
        val sync = TableSync(ctx)
        // Categories go first, then items, then unit prices, then stock, so the rows that are
        // referred to are sent before the rows that refer to them.
        listOf("jenis", "barang", "barang_multi_price").map(::syncTableOf).forEach { sync.upload(it) }
        sync.upload(STOCK)
    }

    /**
     * Only live prices, ordered by ascending qty. It does not switch dispatcher itself; every
     * caller is already inside withContext(IO).
     */
    private fun multiPrices(kode: String) =
        db.select<BarangMultiPriceModel>("SELECT * FROM barang_multi_price WHERE kode_barang = ? AND is_deleted = 0 ORDER BY qty", kode)
}
