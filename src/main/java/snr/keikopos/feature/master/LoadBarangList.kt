/*
 * Loads the live barang rows and a per-kode stock breakdown into two Compose states. If the
 * repository call throws, the error is printed and both states keep their old values.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

internal suspend fun loadBarangList(
    barangRepo: BarangRepository,
    listBarang: MutableState<List<v_BarangModel>>,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>
) {
    try {
        val vBarangList = barangRepo.getVBarangList()
        // Deleted items stay in the view with isDeleted 1; the list shows live ones only.
        listBarang.value = vBarangList.filter { it.isDeleted == 0 }

        // The inner catch turns a failed stock query into an empty list, so the barang list still
        // updates and stockMap becomes empty.
        val allStock = try {
            DatabaseHelper.database.stockDao().selectAllStock()
        } catch (e: Exception) {
            emptyList()
        }
        val stocks = allStock.filter { it.isDeleted == 0 }
        // A null kode groups under the empty key and a null lokasi becomes empty. Example: two
        // rows for kode A at two locations give A mapped to two entries, in row order.
        stockMap.value = stocks.groupBy { it.kode ?: "" }
            .mapValues { (_, items) ->
                items.map { StockPerLokasi(it.lokasi ?: "", it.stok) }
            }
    } catch (e: Exception) {
        println("Error loading Barang list: ${e.message}")
    }
}
