/*
 * Runs the operational cost screen. It keeps one immutable state in a Compose mutable state so
 * every change recomposes the screen. The constructor opens a new entry, loads the cost types and
 * loads the first history page. Saving validates the entry, writes it through the repository,
 * starts an upload in a separate coroutine, then opens a fresh entry and reloads the history.
 * Delete and undelete go through the supervisor check first. Filter and page changes reset or
 * clamp the page and reload, except the search term, which waits for an explicit loadHistory.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.SupervisorAuth
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.util.UUID

/** Operational costs (By Operasional): each of a cost type, saved locally and then uploaded. */
class BiayaOperasionalViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    /**
     * A getter rather than a stored value, so each use asks repositorySwitcher for its current
     * repository.
     */
    private val repository get() = repositorySwitcher.biayaOperasionalRepository

    var state by mutableStateOf(BiayaOperasionalState())
        private set

    /**
     * The popup's fields live inside this screen's state, so the popup is recomposed from the same
     * state as the rest of the screen.
     */
    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

    init {
        newTransaction()
        // If the cost types fail to load, the list stays empty and no toast is shown.
        scope.launch { state = state.copy(jenisBiayaList = runCatching { repositorySwitcher.biayaRepository.getBiayaList() }.getOrDefault(emptyList())) }
        loadHistory()
    }

    /**
     * Each call makes a new id and transaction number and stamps the current time and user.
     * History and filters are kept.
     */
    fun newTransaction() {
        state = state.copy(
            biaya = BiayaOperasionalModel(
                id = UUID.randomUUID().toString(), noTrx = IdGenerator.generateTrxNo(TransactionType.BIAYA_OPERASIONAL),
                tanggal = DateTimeUtils.getCurrentDateTimeString(), userId = sessionManager.userId
            ),
            jenisBiayaSearch = ""
        )
    }

    /** Filters the cost types offered by kode or name. */
    fun onJenisBiayaSearchChanged(value: String) {
        state = state.copy(jenisBiayaSearch = value)
    }

    /** The cost type of the entry; null clears it. */
    fun onJenisBiayaSelected(jenis: BiayaModel?) {
        // The name falls back to the kode when the type has no nama. Null clears both, and the
        // search text is emptied either way.
        state = state.copy(
            biaya = state.biaya.copy(kodeBiaya = jenis?.kode, namaBiaya = jenis?.let { it.nama ?: it.kode }),
            jenisBiayaSearch = ""
        )
    }

    fun onJumlahChanged(value: Double) {
        state = state.copy(biaya = state.biaya.copy(jumlah = value))
    }

    fun onKeteranganChanged(value: String) {
        state = state.copy(biaya = state.biaya.copy(keterangan = value))
    }

    fun saveTransaction() {
        // Captured before the coroutine starts, so edits made while the save runs are not part of
        // the saved entry.
        val biaya = state.biaya
        when {
            // return toast(...) ends the call with a warning: with no cost type or an amount of 0,
            // nothing is saved and isSaving stays false.
            biaya.kodeBiaya.isNullOrBlank() -> return toast("Jenis biaya harus dipilih", ToastLevel.Warning)
            biaya.jumlah <= 0.0 -> return toast("Jumlah harus diisi", ToastLevel.Warning)
        }
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                repository.saveBiaya(biaya)
                // The upload runs in its own coroutine and its failure is swallowed, so a failed
                // upload never turns a successful local save into an error toast.
                scope.launch { runCatching { repository.uploadUnsynced() } }
                toast("Biaya operasional berhasil disimpan", ToastLevel.Success)
                // A new entry is opened only after success; on failure the form keeps the entry so
                // it can be saved again.
                newTransaction()
                loadHistory()
            } catch (e: Exception) {
                toast("Gagal menyimpan: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isSaving = false)
            }
        }
    }

    fun deleteHistory(item: BiayaOperasionalModel) = setDeleted(item, true)

    fun undeleteHistory(item: BiayaOperasionalModel) = setDeleted(item, false)

    private fun setDeleted(item: BiayaOperasionalModel, deleted: Boolean) {
        // Items without a transaction number are ignored without a message.
        val noTrx = item.noTrx ?: return
        // Runs at once for a user with "Editing" rights, otherwise only after a supervisor's
        // password is accepted. The supervisor name passed in is not used here.
        auth.check {
            scope.launch {
                try {
                    repository.deleteTransaction(noTrx, deleted)
                    scope.launch { runCatching { repository.uploadUnsynced() } }
                    toast(if (deleted) "Data telah diHapus" else "Data telah di-Undelete", ToastLevel.Success)
                    loadHistory()
                } catch (e: Exception) {
                    toast("Gagal ${if (deleted) "menghapus" else "undelete"}: ${e.message}", ToastLevel.Danger)
                }
            }
        }
    }

    fun loadHistory() {
        scope.launch {
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            // State is read again after getHistory returns, so changes made while loading are
            // kept. On failure the old list and page count stay and only a toast is set.
            state = try {
                val page = repository.getHistory(state.searchTerm, state.currentPage, PAGE_SIZE, range.from, range.to)
                state.copy(historyList = page.items, totalPages = page.totalPages, totalSum = page.totalSum)
            } catch (e: Exception) {
                state.copy(toastMessage = "Gagal memuat histori", toastLevel = ToastLevel.Danger)
            }
        }
    }

    fun onSearchTermChanged(value: String) {
        // Goes back to page 1 but does not reload; the new term takes effect on the next
        // loadHistory.
        state = state.copy(searchTerm = value, currentPage = 1)
    }

    fun onDateFilterChanged(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }

    fun onStartDateChanged(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // With another period selected, the date is only stored for when "Custom" is picked.
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onPageChanged(page: Int) {
        // Clamped to the known page count: with 3 pages, a request for page 5 loads page 3.
        state = state.copy(currentPage = page.coerceIn(1, state.totalPages))
        loadHistory()
    }

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    fun consumeToast() {
        // Clearing the message lets the same text show again as a toast the next time it is set.
        state = state.copy(toastMessage = null)
    }

    /**
     * The level is kept after the message is consumed; it only changes when the next toast is set.
     */
    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    private companion object {
        /**
         * Rows asked for per history page.
         */
        const val PAGE_SIZE = 20
    }
}
