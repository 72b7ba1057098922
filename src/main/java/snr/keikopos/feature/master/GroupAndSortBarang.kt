package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.models.v_BarangModel

// Kelompokkan barang per kode, filter dan urutkan; state diperbarui di thread Main
private suspend fun groupAndSortBarang(
    listBarangState: MutableState<List<v_BarangModel>>,
    searchBarangTextState: MutableState<String>,
    filteredBarangState: MutableState<List<v_BarangModel>>
) {
    // Keeps only the first item of each kode, so duplicate rows with the same kode collapse to
    // one.
    val groupedData = listBarangState.value
        .groupBy { it.kode }
        .map { it.value.first() }

    val sorted = if (searchBarangTextState.value.isBlank()) {
        // A null nama sorts as an empty string, so those items come first.
        groupedData.sortedBy { it.nama?.lowercase() ?: "" }
    } else {
        // Matches kode or nama case-insensitively; a null nama never matches.
        groupedData.filter {
            it.kode.contains(searchBarangTextState.value, ignoreCase = true) ||
                    it.nama?.contains(searchBarangTextState.value, ignoreCase = true) == true
        }.sortedBy { it.nama?.lowercase() ?: "" }
    }

    // The state is written on the Main thread; the grouping and sorting above run on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        filteredBarangState.value = sorted
    }
}
