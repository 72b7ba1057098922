/*
 * Holds the general journal form and its history list as one immutable JurnalUmumState inside
 * Compose state. Every event replaces that state with a copy, so the UI recomposes from a single
 * value. Form events edit the lines of one double entry. saveJurnal drops empty lines, checks them
 * with jurnalError and requires a note, then writes through the jurnal repository in the scope.
 * After a save it starts an upload of unsynced data, resets the form and reloads the history.
 * History is reloaded when the date filter changes, or when a start or end date changes under the
 * Custom filter. Toasts are kept in the state until consumeToast clears them.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.JurnalEntry
import snr.keikopos.feature.akuntansi.toEntries
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AkunModel
import snr.keikopos.models.JurnalModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SUMBER_JURNAL_UMUM
import snr.keikopos.shared.repository.jurnalError
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Everything the screen shows, as one value that the view model replaces by copy.
 * historyDateFilter holds one of the historyDateOptions labels. It is passed to
 * mapLabelToDateFilter each time the history loads.
 */
data class JurnalUmumState(
    val isSaving: Boolean = false,
    val noJurnal: String = "",
    /** Date of the entry, "yyyy-MM-dd". */
    val tanggal: String = "",
    val keterangan: String = "",
    val lines: List<JurnalModel> = emptyList(),
    val isEdit: Boolean = false,
    val akunList: List<AkunModel> = emptyList(),
    /** Index of the line whose account is being picked; null: no picker open. */
    val pickerLine: Int? = null,
    val history: List<JurnalEntry> = emptyList(),
    val searchTerm: String = "",
    val historyDateFilter: String = "Bulan Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Tahun Ini", "Semua", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val confirmDelete: JurnalEntry? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success
) {
    /**
     * Recomputed from lines on every read, so the totals always match the form. For example,
     * debits of 100 and 50 and one credit of 150 give 150 on each side.
     */
    val totalDebet: Double get() = lines.sumOf { it.debet }
    val totalKredit: Double get() = lines.sumOf { it.kredit }
}

/** General journal (Jurnal Umum): manual double entries that post only when debits equal credits. */
class JurnalUmumViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    /**
     * A getter, not a stored value, so every call asks the switcher for its current jurnal
     * repository.
     */
    private val repository get() = repositorySwitcher.jurnalRepository

    /**
     * Snapshot state: each new copy assigned here recomposes whatever reads it, and only this
     * class can assign it.
     */
    var state by mutableStateOf(JurnalUmumState())
        private set

    /**
     * newJurnal fills the form synchronously before the account list and the history start loading
     * in the scope.
     */
    init {
        newJurnal()
        // runCatching turns a failed account load into an empty list, so the picker shows no
        // accounts instead of the coroutine failing.
        scope.launch { state = state.copy(akunList = runCatching { repositorySwitcher.coaRepository.getAkunList() }.getOrDefault(emptyList())) }
        loadHistory()
    }

    /**
     * Resets only the form: a new number, today's date, an empty note and two blank lines.
     * History, filters and the account list are kept. take(10) keeps the first ten characters of
     * the current timestamp, which is the yyyy-MM-dd part that tanggal holds.
     */
    fun newJurnal() {
        state = state.copy(
            noJurnal = IdGenerator.generateTrxNo(TransactionType.JURNAL_UMUM),
            tanggal = DateTimeUtils.getCurrentDateTimeString().take(10), keterangan = "",
            lines = listOf(JurnalModel(), JurnalModel()), isEdit = false
        )
    }

    /**
     * Input longer than ten characters is cut, so a full timestamp still stores only its date
     * part.
     */
    fun onTanggalChanged(value: String) {
        state = state.copy(tanggal = value.take(10))
    }

    fun onKeteranganChanged(value: String) {
        state = state.copy(keterangan = value)
    }

    fun addLine() {
        state = state.copy(lines = state.lines + JurnalModel())
    }

    /**
     * Later lines shift down by one after a removal. An index out of range removes nothing, and
     * pickerLine is left unchanged.
     */
    fun removeLine(index: Int) {
        state = state.copy(lines = state.lines.filterIndexed { i, _ -> i != index })
    }

    /**
     * Passing null closes the picker.
     */
    fun openPicker(index: Int?) {
        state = state.copy(pickerLine = index)
    }

    /**
     * The chosen account's code and name are copied into that line, and then the picker is closed.
     */
    fun onLineAkun(index: Int, akun: AkunModel) {
        updateLine(index) { it.copy(kodeAkun = akun.kode, namaAkun = akun.nama) }
        state = state.copy(pickerLine = null)
    }

    /** A debit on a line clears its credit, and the other way round. */
    fun onLineDebet(index: Int, value: Double) = updateLine(index) { it.copy(debet = value, kredit = if (value > 0) 0.0 else it.kredit) }

    /**
     * Mirror of onLineDebet. A positive credit zeroes the debit, while zero or a negative value
     * leaves the debit alone. For example, a line with debet 50 keeps 50 when its credit is set to
     * 0.
     */
    fun onLineKredit(index: Int, value: Double) = updateLine(index) { it.copy(kredit = value, debet = if (value > 0) 0.0 else it.debet) }

    /**
     * Rebuilds the list with only the line at index changed; an index out of range changes
     * nothing.
     */
    private fun updateLine(index: Int, change: (JurnalModel) -> JurnalModel) {
        state = state.copy(lines = state.lines.mapIndexed { i, l -> if (i == index) change(l) else l })
    }

    /** Posts the entry; lines left empty are dropped, and an unbalanced entry is refused. */
    fun saveJurnal() {
        // A line counts when it has an account or any nonzero amount. The two untouched default
        // lines are dropped, so an empty form reaches jurnalError with no lines at all.
        val lines = state.lines.filter { it.kodeAkun.isNotBlank() || it.debet != 0.0 || it.kredit != 0.0 }
        // jurnalError gives a message for lines it refuses and null otherwise. A message is shown
        // as a warning and nothing is saved.
        jurnalError(lines)?.let { return toast(it, ToastLevel.Warning) }
        if (state.keterangan.isBlank()) return toast("Keterangan harus diisi", ToastLevel.Warning)
        // The state is captured before the launch, so the values saved are the ones present when
        // save was pressed, even if the form changes while saving runs.
        val s = state
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                // drop(10) keeps what follows the date in the current timestamp. Appending it to
                // the chosen date stores the user's date with the current time.
                val time = DateTimeUtils.getCurrentDateTimeString().drop(10)
                repository.saveJurnal(s.noJurnal, s.tanggal + time, s.keterangan.trim(), sessionManager.userId, lines)
                // Launched on its own and wrapped in runCatching, so a failed upload neither
                // delays nor fails the save that already happened.
                scope.launch { runCatching { repository.uploadUnsynced() } }
                toast("Jurnal berhasil disimpan", ToastLevel.Success)
                // newJurnal resets isEdit and the number, so the next save starts a new entry.
                newJurnal()
                loadHistory()
            } catch (e: Exception) {
                toast(e.message ?: "Gagal menyimpan", ToastLevel.Danger)
            } finally {
                // Runs after success and failure alike, so isSaving never stays true.
                state = state.copy(isSaving = false)
            }
        }
    }

    /** Loads a saved entry into the form; saving then replaces its lines, each with the entry's note. */
    fun editJurnal(entry: JurnalEntry) {
        // The entry's own number is kept with isEdit true, so saveJurnal writes under that number.
        // take(10) drops the time that saveJurnal appended to the date, so the next save appends
        // the current time instead.
        state = state.copy(
            noJurnal = entry.noJurnal, tanggal = entry.tanggal.orEmpty().take(10), keterangan = entry.keterangan.orEmpty(),
            lines = entry.lines.map { it.copy(keterangan = null) }, isEdit = true
        )
    }

    fun askDelete(entry: JurnalEntry?) {
        state = state.copy(confirmDelete = entry)
    }

    /**
     * The confirmation is cleared before the delete starts, so a second call finds null and
     * returns at once.
     */
    fun confirmDelete() {
        val entry = state.confirmDelete ?: return
        state = state.copy(confirmDelete = null)
        scope.launch {
            try {
                repository.deleteJurnal(entry.noJurnal)
                scope.launch { runCatching { repository.uploadUnsynced() } }
                toast("Jurnal telah dihapus", ToastLevel.Success)
                // When the deleted entry is the one loaded in the form, the form is reset so it no
                // longer carries a removed number.
                if (state.noJurnal == entry.noJurnal) newJurnal()
                loadHistory()
            } catch (e: Exception) {
                toast(e.message ?: "Gagal menghapus", ToastLevel.Danger)
            }
        }
    }

    /**
     * The filter, dates and search term are read when the coroutine runs. A failed query shows an
     * empty history rather than an error. toEntries turns the returned lines into JurnalEntry
     * values.
     */
    fun loadHistory() {
        scope.launch {
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            val lines = runCatching { repository.getJurnalList(state.searchTerm, range.from, range.to, SUMBER_JURNAL_UMUM) }.getOrDefault(emptyList())
            state = state.copy(history = lines.toEntries())
        }
    }

    /**
     * Does not reload; the new term takes effect at the next loadHistory call.
     */
    fun onSearchTermChanged(value: String) {
        state = state.copy(searchTerm = value)
    }

    fun onDateFilterChanged(filter: String) {
        state = state.copy(historyDateFilter = filter)
        loadHistory()
    }

    /**
     * Start and end dates only matter under the Custom filter, so other filters skip the reload.
     */
    fun onStartDateChanged(date: String) {
        state = state.copy(historyStartDate = date)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(historyEndDate = date)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    /**
     * Clears only the message; toastLevel keeps its value until the next toast.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }
}
