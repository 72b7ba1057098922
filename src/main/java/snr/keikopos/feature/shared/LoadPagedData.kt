package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

private suspend fun loadPagedData(
    pageSize: Int,
    barangRepo: BarangRepository,
    isRefreshing: MutableState<Boolean>,
    currentPage: MutableIntState,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    searchTerm: MutableState<String>,
    totalCount: MutableIntState,
    totalPages: MutableIntState,
    barangList: MutableState<List<v_BarangModel>>,
    selectedIndex: MutableIntState
) {
    // Set before the try so the finally block can always clear it, even when loading fails.
    isRefreshing.value = true
    try {
        // Pages are 1-based: page 3 with pageSize 20 skips 40 items.
        val offset = (currentPage.value - 1) * pageSize
        val allV = barangRepo.getVBarangList()

        // A failed stock read leaves the map empty rather than aborting the item load.
        val stockListLocal =
            try {
                DatabaseHelper.database.stockDao().selectAllStock()
            } catch (e: Exception) {
                emptyList()
            }
        // Deleted rows are dropped, and a null kode or lokasi becomes an empty string.
        stockMap.value = stockListLocal
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode ?: "" }
            .mapValues { entry ->
                entry.value.map { StockPerLokasi(it.lokasi ?: "", it.stok) }
            }

        // Keeps only the first entry per kode, so duplicates never inflate the count.
        val filtered = allV
            .groupBy { it.kode }
            .map { (_, items) -> items.first() }
            .let { list ->
                if (searchTerm.value.isBlank()) {
                    list
                } else {
                    val cari = searchTerm.value.trim()
                    list.filter { v ->
                        val kode = v.kode
                        val nama = v.nama ?: ""
                        kode.contains(cari, ignoreCase = true) ||
                            nama.contains(cari, ignoreCase = true)
                    }
                }
            }
        totalCount.value = filtered.size
        // Ceiling division with at least one page: 41 items at 20 per page gives 3 pages.
        totalPages.value = if (totalCount.value == 0) 1 else ((totalCount.value - 1) / pageSize) + 1
        if (currentPage.value > totalPages.value) {
            currentPage.value = totalPages.value
        }

        // An offset past the end yields an empty page rather than an exception.
        barangList.value = if (offset >= filtered.size) emptyList()
        else filtered.drop(offset).take(pageSize)

        // Reset selection after refresh / search
        selectedIndex.value = if (searchTerm.value.isNotEmpty() && barangList.value.isNotEmpty()) 0 else -1
    } catch (e: Exception) {
        // Errors are only printed; the earlier list and counts stay as they were.
        println("Error loading barang: ${e.message}")
    } finally {
        isRefreshing.value = false
    }
}
