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
}
