package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** Items: the `v_barang` view (item with total stock) and the `barang` table. */
class BarangRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db

    suspend fun getVBarangList(): List<v_BarangModel> = withContext(Dispatchers.IO) {
        db.select<v_BarangModel>("SELECT * FROM v_barang ORDER BY nama")
    }

    /** The item with its total stock and its unit prices. */
    suspend fun getVBarangByKode(kode: String): v_BarangModel? = withContext(Dispatchers.IO) {
        db.select<v_BarangModel>("SELECT * FROM v_barang WHERE kode = ?", kode).firstOrNull()
            ?.copy(multiPrices = multiPrices(kode))
    }

    /** The item with its stock at [lokasi] and the unit prices valid there. */
    suspend fun getVBarangByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel? = withContext(Dispatchers.IO) {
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
        db.query("SELECT COUNT(*) FROM v_barang WHERE is_deleted = 0 AND (? IS NULL OR kode LIKE ? OR nama LIKE ?)",
            pattern, pattern, pattern) { it.getLong(1) }.first()
    }

    suspend fun getBarangItemsForAutocomplete(limit: Long, offset: Long, pattern: String?): List<v_BarangModel> =
        withContext(Dispatchers.IO) {
            db.select<v_BarangModel>(
                "SELECT * FROM v_barang WHERE is_deleted = 0 AND (? IS NULL OR kode LIKE ? OR nama LIKE ?) " +
                    "ORDER BY nama LIMIT ? OFFSET ?", pattern, pattern, pattern, limit, offset
            )
        }

    suspend fun getBarangCount(): Long = withContext(Dispatchers.IO) {
        db.query("SELECT COUNT(*) FROM barang WHERE is_deleted = 0") { it.getLong(1) }.first()
    }

    private fun multiPrices(kode: String) =
        db.select<BarangMultiPriceModel>("SELECT * FROM barang_multi_price WHERE kode_barang = ? ORDER BY qty", kode)
}
