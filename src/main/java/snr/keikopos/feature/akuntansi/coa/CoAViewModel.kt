/*
 * Holds the chart-of-accounts screen in one immutable CoAState kept in Compose state; every change
 * replaces it with a copy, which recomposes the screen. A non-null form or delete field means the
 * matching dialog is open. Reads and writes go to coaRepository in coroutines on the given scope.
 * After each successful change, saved shows a toast, reloads headers and accounts, and starts an
 * upload of unsynced data.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AkunModel
import snr.keikopos.shared.repository.RepositorySwitcher

/** The header being added or edited; [isNew] false keeps its code. */
data class HeaderForm(val isNew: Boolean, val id: String = "", val nama: String = "", val grup: String = "", val saldoNormal: String = "D")

/** The account being added or edited; its code is the header id followed by [suffix]. */
data class AkunForm(val isNew: Boolean, val headerId: Int? = null, val suffix: String = "", val nama: String = "")

/**
 * items is set only together with its inputs, through groupCoA; toastMessage null means no toast
 * is pending.
 */
data class CoAState(
    val headers: List<AkunHeaderEntity> = emptyList(),
    val akunList: List<AkunModel> = emptyList(),
    val searchTerm: String = "",
    val items: List<CoAGroupedItem> = emptyList(),
    val headerForm: HeaderForm? = null,
    val akunForm: AkunForm? = null,
    val deleteHeaderId: Int? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success
)

/** Chart of accounts: headers (six-digit ids) and the accounts under them. */
class CoAViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    /**
     * A getter, so each call reads the switcher again and uses whichever repository it holds at
     * that moment.
     */
    private val repository get() = repositorySwitcher.coaRepository

    var state by mutableStateOf(CoAState())
        private set

    init {
        load()
    }

    fun load() {
        scope.launch {
            val headers = repository.getHeaders()
            val akun = repository.getAkunList()
            // state is read again after the two suspending calls, so form or search changes made
            // meanwhile are kept. The current search also still filters the fresh lists.
            state = state.copy(headers = headers, akunList = akun, items = groupCoA(headers, akun, state.searchTerm))
        }
    }

    fun onSearchChanged(term: String) {
        // Regroups the cached lists synchronously, with no repository call.
        state = state.copy(searchTerm = term, items = groupCoA(state.headers, state.akunList, term))
    }

    fun onAddHeader() {
        state = state.copy(headerForm = HeaderForm(isNew = true))
    }

    fun onEditHeader(header: AkunHeaderEntity) {
        state = state.copy(headerForm = HeaderForm(false, header.id.toString(), header.nama, header.grup, header.saldoNormal))
    }

    fun onHeaderFormChanged(form: HeaderForm) {
        state = state.copy(headerForm = form)
    }

    /** Saves the header form; the category comes from the headers of the same first digit, the group name from the same first two. */
    fun saveHeader() {
        val form = state.headerForm ?: return
        val id = form.id.trim()
        // For id "110203", sameCategory is the first header starting with "1" and sameGroup the
        // first starting with "11". A blank group name falls back to sameGroup's name. A header
        // with a new first digit cannot be added here.
        val sameCategory = state.headers.firstOrNull { it.id.toString().take(1) == id.take(1) }
        val sameGroup = state.headers.firstOrNull { it.id.toString().take(2) == id.take(2) }
        val grup = form.grup.trim().ifEmpty { sameGroup?.grup.orEmpty() }
        when {
            // The checks stop at the first failure, showing a warning and saving nothing. The
            // duplicate-code check applies only to new headers; edits skip it.
            id.length != 6 || !id.all { it.isDigit() } -> return toast("Kode header harus 6 digit", ToastLevel.Warning)
            form.nama.isBlank() -> return toast("Nama header harus diisi", ToastLevel.Warning)
            sameCategory == null -> return toast("Kategori tidak dikenal", ToastLevel.Warning)
            grup.isEmpty() -> return toast("Nama grup harus diisi", ToastLevel.Warning)
            form.isNew && state.headers.any { it.id.toString() == id } -> return toast("Kode header sudah ada", ToastLevel.Warning)
        }
        // sameCategory is non-null here because the when returned otherwise. The two-digit prefix
        // of id is stored next to the group name.
        val header = AkunHeaderEntity(id.toInt(), form.nama.trim(), sameCategory!!.kategori, id.take(2), grup, form.saldoNormal)
        scope.launch {
            repository.saveHeader(header)
            state = state.copy(headerForm = null)
            saved("Header berhasil disimpan")
        }
    }

    /** Asks to confirm deleting header [id]. */
    fun onDeleteHeader(id: Int) {
        state = state.copy(deleteHeaderId = id)
    }

    fun confirmDeleteHeader() {
        val id = state.deleteHeaderId ?: return
        // The confirmation closes before the repository answers. A false result from deleteHeader
        // shows a warning instead of going through saved.
        state = state.copy(deleteHeaderId = null)
        scope.launch {
            if (repository.deleteHeader(id)) saved("Header berhasil dihapus")
            else toast("Header masih memiliki akun", ToastLevel.Warning)
        }
    }

    fun onAddAkun(headerId: Int? = null) {
        state = state.copy(akunForm = AkunForm(isNew = true, headerId = headerId))
    }

    fun onAkunClicked(akun: AkunModel) {
        // Drops the six header digits, so kode "110201005" gives suffix "005".
        state = state.copy(akunForm = AkunForm(false, akun.headerId, akun.kode.drop(6), akun.nama))
    }

    fun onAkunFormChanged(form: AkunForm) {
        state = state.copy(akunForm = form)
    }

    fun saveAkun() {
        val form = state.akunForm ?: return
        val headerId = form.headerId ?: return toast("Header harus dipilih", ToastLevel.Warning)
        val suffix = form.suffix.trim()
        when {
            suffix.isEmpty() || !suffix.all { it.isDigit() } -> return toast("Kode akun harus diisi angka", ToastLevel.Warning)
            form.nama.isBlank() -> return toast("Nama akun harus diisi", ToastLevel.Warning)
        }
        // The suffix is padded to at least 3 digits. Header 110201 with suffix "5" gives
        // "110201005", while "1234" stays four digits long.
        val kode = "$headerId${suffix.padStart(3, '0')}"
        scope.launch {
            // Only an active account with the same code blocks a new one; an inactive one with
            // that code does not stop the save.
            if (form.isNew && repository.getAkun(kode)?.isActive == true) return@launch toast("Kode akun sudah ada", ToastLevel.Warning)
            repository.saveAkun(AkunModel(kode = kode, nama = form.nama.trim(), headerId = headerId))
            state = state.copy(akunForm = null)
            saved("Akun berhasil disimpan")
        }
    }

    /** Deletes the account in the form, unless a connected account posts to it. */
    fun deleteAkun() {
        val form = state.akunForm ?: return
        val kode = "${form.headerId}${form.suffix.padStart(3, '0')}"
        scope.launch {
            // An account used by any connected account is not deleted, and the form stays open.
            if (repository.getConnectedAccounts().any { it.kodeAkun == kode }) return@launch toast("Akun dipakai di Connected Account", ToastLevel.Warning)
            repository.deleteAkun(kode)
            state = state.copy(akunForm = null)
            saved("Akun berhasil dihapus")
        }
    }

    fun closeDialogs() {
        state = state.copy(headerForm = null, akunForm = null, deleteHeaderId = null)
    }

    fun consumeToast() {
        // Clears only the message; toastLevel keeps its last value until the next toast sets it.
        state = state.copy(toastMessage = null)
    }

    private fun saved(message: String) {
        toast(message, ToastLevel.Success)
        load()
        // The upload runs in its own coroutine, and runCatching swallows its failure, so a failed
        // upload shows no error here.
        scope.launch { runCatching { repository.uploadUnsynced() } }
    }

    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }
}
