package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.feature.akuntansi.JurnalEntry
import snr.keikopos.feature.akuntansi.toEntries
import snr.keikopos.shared.repository.RepositorySwitcher
import java.time.LocalDate

/** The first day of this month as "yyyy-MM-dd". */
fun firstOfMonth(): String = LocalDate.now().withDayOfMonth(1).toString()

data class JurnalListState(
    val isLoading: Boolean = false,
    val entries: List<JurnalEntry> = emptyList(),
    val searchTerm: String = "",
    /** Days shown, "yyyy-MM-dd"; the month so far by default. */
    val startDate: String = firstOfMonth(),
    val endDate: String = todayDateStr(),
    /** Source shown; null: every source. */
    val sumber: String? = null,
    val showFilter: Boolean = false
)

/** The journal list: every entry of a date range, manual or posted by the processing. */
class JurnalListViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    var state by mutableStateOf(JurnalListState())
        private set

    init {
        load()
    }

    fun load() {
        state = state.copy(isLoading = true)
        scope.launch {
            val lines = runCatching {
                repositorySwitcher.jurnalRepository.getJurnalList(state.searchTerm, state.startDate, state.endDate, state.sumber)
            }.getOrDefault(emptyList())
            state = state.copy(entries = lines.toEntries(), isLoading = false)
        }
    }

    fun onSearchTermChanged(value: String) {
        state = state.copy(searchTerm = value)
    }

    fun showFilter(show: Boolean) {
        state = state.copy(showFilter = show)
    }

    fun onFilterChanged(startDate: String, endDate: String, sumber: String?) {
        state = state.copy(startDate = startDate.take(10), endDate = endDate.take(10), sumber = sumber)
        load()
    }

    fun resetFilter() {
        state = JurnalListState(showFilter = state.showFilter)
        load()
    }

    companion object {
        /** The sources an entry can come from. */
        val SUMBER = listOf(
            "JURNAL_UMUM", "PENJUALAN", "PEMBELIAN", "RETUR_JUAL", "RETUR_BELI", "KAS_MASUK", "KAS_KELUAR", "BIAYA", "BAYAR_HUTANG", "TERIMA_PIUTANG"
        )
    }
}
