package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangMultiPriceModel

/** Prices of items in other units. */
class BarangMultiPriceRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getBarangMultiPriceByKodeBarang(kode: String): List<BarangMultiPriceModel> = withContext(Dispatchers.IO) {
        ctx.db.select<BarangMultiPriceModel>("SELECT * FROM barang_multi_price WHERE kode_barang = ? ORDER BY qty", kode)
    }

    /** The unit price whose barcode is [barcode]. */
    suspend fun getByBarcode(barcode: String): BarangMultiPriceModel? = withContext(Dispatchers.IO) {
        ctx.db.select<BarangMultiPriceModel>("SELECT * FROM barang_multi_price WHERE barcode = ?", barcode).firstOrNull()
    }

    /** Saves one unit price as a local change. */
    suspend fun saveMultiPrice(item: BarangMultiPriceModel) = withContext(Dispatchers.IO) { ctx.db.save("barang_multi_price", "id", item) }

    /** Removes one unit price; the table has no delete flag, so other devices keep it. */
    suspend fun deleteMultiPrice(id: String) = withContext(Dispatchers.IO) { ctx.db.execute("DELETE FROM barang_multi_price WHERE id = ?", id) }
}
