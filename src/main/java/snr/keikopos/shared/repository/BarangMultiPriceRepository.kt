package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangMultiPriceModel

/** Prices of items in other units. */
class BarangMultiPriceRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /**
     * Uses the same context, so both repositories read the same database; only live prices come
     * back, by ascending qty.
     */
    suspend fun getBarangMultiPriceByKodeBarang(kode: String): List<BarangMultiPriceModel> = BarangRepository(ctx).getMultiPriceByBarang(kode)

    /** The unit price whose barcode is [barcode]. */
    suspend fun getByBarcode(barcode: String): BarangMultiPriceModel? = withContext(Dispatchers.IO) {
        // Deleted prices never match. With no ORDER BY, when several live rows share a barcode,
        // the one returned is whichever SQLite yields first.
        ctx.db.select<BarangMultiPriceModel>("SELECT * FROM barang_multi_price WHERE barcode = ? AND is_deleted = 0", barcode).firstOrNull()
    }

    /** Saves one unit price as a local change. */
    suspend fun saveMultiPrice(item: BarangMultiPriceModel) = withContext(Dispatchers.IO) { ctx.db.save("barang_multi_price", "id", item) }

    /** Marks one unit price deleted, a local change that syncs. */
    suspend fun deleteMultiPrice(id: String) = withContext(Dispatchers.IO) { ctx.db.markDeleted("barang_multi_price", "id", id, true) }
}
