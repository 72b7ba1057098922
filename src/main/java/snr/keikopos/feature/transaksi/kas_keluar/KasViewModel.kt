/*
 * Holds the state of a cash-in or cash-out screen and changes it only by replacing the whole
 * KasState with a copy, so the screen recomposes at each step. Form edits update state.kas.
 * saveTransaction validates the entry, stores it through the repository the RepositorySwitcher
 * currently points at, then starts a fresh entry and reloads the history. Edit, delete and restore
 * first pass through SupervisorAuth, which keeps its dialog state inside this state. History loads
 * read the filter, search term and page from state, and filter changes reset the page to 1.
 */
package snr.keikopos.feature.transaksi.kas_keluar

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
import snr.keikopos.models.AkunModel
import snr.keikopos.models.KasModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.util.UUID

/** Cash out ([jenis] "KELUAR") or cash in ("MASUK"): one entry at a time, saved locally and then uploaded. */
class KasViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    val jenis: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    /**
     * A getter, so each use asks the switcher again and follows whichever repository it currently
     * provides.
     */
    private val kasRepository get() = repositorySwitcher.kasRepository
    /**
     * Any jenis other than "MASUK" is labelled as cash out; the same test picks the transaction
     * type in newTransaction.
     */
    private val label = if (jenis == "MASUK") "Kas Masuk" else "Kas Keluar"

    var state by mutableStateOf(KasState())
        private set

    /**
     * SupervisorAuth reads and writes authState through these lambdas, so its dialog changes go
     * through the same state copies as everything else.
     */
    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

    /**
     * The account list loads in its own coroutine, and a failure leaves it empty instead of
     * failing the screen. loadHistory launches separately, so the two may finish in either order.
     */
    init {
        newTransaction()
        scope.launch { state = state.copy(akunList = runCatching { repositorySwitcher.coaRepository.getAkunList() }.getOrDefault(emptyList())) }
        loadHistory()
    }

    /**
     * Each new entry gets a fresh UUID, a transaction number from IdGenerator for the matching
     * type, the current time and the session's user. Amount, note and account take KasModel's
     * defaults.
     */
    fun newTransaction() {
        val type = if (jenis == "MASUK") TransactionType.KAS_MASUK else TransactionType.KAS_KELUAR
        state = state.copy(
            kas = KasModel(
                id = UUID.randomUUID().toString(), noTrx = IdGenerator.generateTrxNo(type),
                tanggal = DateTimeUtils.getCurrentDateTimeString(), jenis = jenis, userId = sessionManager.userId
            ),
            isEdit = false
        )
    }

    fun onJumlahChanged(value: Double) {
        state = state.copy(kas = state.kas.copy(jumlah = value))
    }

    fun onKeteranganChanged(value: String) {
        state = state.copy(kas = state.kas.copy(keterangan = value))
    }

    /** The account on the other side of the cash; null clears it (the connected default applies). */
    fun onAkunSelected(akun: AkunModel?) {
        // Choosing or clearing an account also closes the picker.
        state = state.copy(kas = state.kas.copy(kodeAkun = akun?.kode), showAkunPicker = false)
    }

    fun showAkunPicker(show: Boolean) {
        state = state.copy(showAkunPicker = show)
    }

    /**
     * The checks run in order and stop at the first failure. For example, an amount of 0 with a
     * blank note warns only about the amount.
     */
    fun saveTransaction() {
        val kas = state.kas
        when {
            kas.jumlah <= 0.0 -> return toast("Jumlah harus diisi", ToastLevel.Warning)
            kas.keterangan.isNullOrBlank() -> return toast("Keterangan harus diisi", ToastLevel.Warning)
        }
        // kas was captured above, so typing during the save does not change what gets stored.
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                kasRepository.saveKas(kas)
                // The upload runs in its own coroutine with its errors swallowed. A failed upload
                // therefore neither holds back the success toast nor fails the save, and the entry
                // stays stored locally.
                scope.launch { runCatching { kasRepository.uploadUnsynced() } }
                toast("$label berhasil disimpan", ToastLevel.Success)
                // The form resets and the history reloads only after a successful save. On failure
                // the form keeps its data for another try.
                newTransaction()
                loadHistory()
            } catch (e: Exception) {
                toast("Gagal menyimpan: ${e.message}", ToastLevel.Danger)
            } finally {
                // finally clears isSaving after both success and failure.
                state = state.copy(isSaving = false)
            }
        }
    }

    /** Loads a saved entry into the form; saving then replaces it. */
    fun editHistory(item: KasModel) {
        // The entry goes into the form only after authorization passes. It keeps its own id and
        // noTrx, so a later save sends those values.
        auth.check { state = state.copy(kas = item, isEdit = true) }
    }

    fun deleteHistory(item: KasModel) = setDeleted(item, true)

    fun undeleteHistory(item: KasModel) = setDeleted(item, false)

    /**
     * One path serves both delete and restore. The flag goes to deleteTransaction by transaction
     * number, and then the same upload, toast and reload steps as in saving follow.
     */
    private fun setDeleted(item: KasModel, deleted: Boolean) {
        auth.check {
            scope.launch {
                try {
                    kasRepository.deleteTransaction(item.noTrx, deleted)
                    scope.launch { runCatching { kasRepository.uploadUnsynced() } }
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
            // The date label maps to a filter. The custom start and end dates are passed on every
            // call, and resolveDateRange decides whether they apply.
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            // On failure the old list, page count and total stay, and only a toast is set.
            state = try {
                val page = kasRepository.getHistory(jenis, state.searchTerm, state.currentPage, PAGE_SIZE, range.from, range.to)
                state.copy(historyList = page.items, totalPages = page.totalPages, totalSum = page.totalSum)
            } catch (e: Exception) {
                state.copy(toastMessage = "Gagal memuat histori", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Changing the search term only resets the page. The list reloads when loadHistory runs, which
     * the filter bar's search action triggers.
     */
    fun onSearchTermChanged(value: String) {
        state = state.copy(searchTerm = value, currentPage = 1)
    }

    fun onDateFilterChanged(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }

    fun onStartDateChanged(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // Custom dates trigger a reload only while the filter is "Custom". Otherwise they are
        // stored for when that filter is chosen.
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onPageChanged(page: Int) {
        // The page is clamped to 1..totalPages. For example, with 3 pages, a request for page 5
        // loads page 3 and a request for page 0 loads page 1.
        state = state.copy(currentPage = page.coerceIn(1, state.totalPages))
        loadHistory()
    }

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    /**
     * The toast host calls this after showing the message, so the same message is not shown again.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
