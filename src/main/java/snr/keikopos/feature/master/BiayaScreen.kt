/*
 * Builds the cost type master screen by handing a form and a list to MasterCrudFrame. All screen
 * state lives in remembered MutableState values that the lambdas and the small action classes
 * below read and write. On entry, loadData pulls the cost list and the expense headers from the
 * repository, and a LaunchedEffect derives the sorted, filtered list from the search text. A new
 * kode is the padded header id plus the typed digit suffix; while editing, the stored kode is kept
 * and the header and kode inputs are locked. Saving validates, writes, starts an upload, resets
 * the form and reloads, and deleting acts only in edit mode.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BiayaModel
import snr.keikopos.util.BackHandler
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Cost types: add, edit and delete, with the list beside the form (or in a sheet, F5). A kode is
 * the six digits of its expense account header (chosen above, F6 opens the choice) followed by its
 * own number; AUTO takes the next free number under the header.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BiayaScreen(onBack: () -> Unit) {
    // Click and keyboard callbacks are not suspend functions, so they launch the suspend actions
    // and the snackbars in this scope.
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each path sets toastLevel just before it shows a snackbar, so the level always matches the
    // latest message.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val biayaRepo = repositorySwitcher.biayaRepository
    // listBiaya is the full list from the last load; filteredBiaya is what the list section shows.
    val listBiaya = remember { mutableStateOf<List<BiayaModel>>(emptyList()) }
    val filteredBiaya = remember { mutableStateOf<List<BiayaModel>>(emptyList()) }
    val biayaHeaders = remember { mutableStateOf<List<AkunHeaderEntity>>(emptyList()) }
    // The header stays null until loadData finds at least one header, and it is null after editing
    // an item whose header is not in the list.
    val selectedHeader = remember { mutableStateOf<AkunHeaderEntity?>(null) }
    val headerExpanded = remember { mutableStateOf(false) }
    // Only the digits typed after the header part; the full kode is built when it is needed.
    val kodeSuffix = remember { mutableStateOf("") }
    val searchText = remember { mutableStateOf("") }
    // The item in the form; in new-entry mode its kode is replaced at save time by header plus
    // suffix.
    val biayaItem = remember { mutableStateOf(BiayaModel()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    // Passed to MasterFormButtons and kept true while a save or delete is running.
    val isProcessing = remember { mutableStateOf(false) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Failures are only printed, so both lists keep their previous values when loading throws.
    val loadData: suspend () -> Unit = {
        try {
            listBiaya.value = biayaRepo.getBiayaList()
            biayaHeaders.value = biayaRepo.getBiayaHeaders()
            // A header is picked only when none is chosen, so a reload after a save keeps the
            // user's header.
            if (selectedHeader.value == null) selectedHeader.value = biayaHeaders.value.firstOrNull()
        } catch (e: Exception) {
            println("Error loading Biaya: ${e.message}")
        }
    }

    // Keyed on both the search text and the list, so it reruns after typing and after every
    // reload.
    LaunchedEffect(searchText.value, listBiaya.value) {
        val search = searchText.value
        // A blank search shows every item; otherwise an item matches when its kode or nama
        // contains the text, ignoring case, and a null nama never matches.
        filteredBiaya.value = (if (search.isBlank()) listBiaya.value
        else listBiaya.value.filter { it.kode.contains(search, ignoreCase = true) || it.nama.orEmpty().contains(search, ignoreCase = true) })
            .sortedWith(BiayaKodeComparator())
    }

    // Header id 12 gives "000012"; padStart does not shorten a longer id, and no header gives an
    // empty string.
    fun headerKode(): String = selectedHeader.value?.id?.toString()?.padStart(6, '0').orEmpty()

    // The selected header is left as it is, so several cost types can be entered under one header
    // in a row.
    fun resetForm() {
        isEdit.value = false
        biayaItem.value = BiayaModel()
        kodeSuffix.value = ""
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Next number under the chosen header: the highest suffix there plus one, three digits.
    val getNum: suspend () -> Unit = {
        val prefix = headerKode()
        if (prefix.isNotEmpty()) {
            // The repository list is read again rather than the cached one; dropping the prefix
            // leaves just the new suffix for the input.
            kodeSuffix.value = nextCode(prefix, biayaRepo.getBiayaList().map { it.kode }, 3).drop(prefix.length)
        }
    }

    // In new-entry mode a kode that exists loads that cost type for editing.
    val checkExisting: suspend () -> Unit = {
        if (!isEdit.value && kodeSuffix.value.isNotBlank()) {
            // Compared against the cached list, so an item saved elsewhere since the last load is
            // not found here.
            val kode = headerKode() + kodeSuffix.value
            // The no-header action is used because header and suffix already match the typed kode.
            listBiaya.value.find { it.kode == kode }?.let { BiayaListEditNoHeaderAction(it, biayaItem, isEdit, isWideScreen, showListDialog)() }
        }
    }

    val saveBiaya: suspend () -> Unit = save@{
        // In edit mode the stored kode is saved unchanged; in new mode the trimmed suffix is
        // appended to the padded header id.
        val kode = if (isEdit.value) biayaItem.value.kode else headerKode() + kodeSuffix.value.trim()
        val item = biayaItem.value.copy(kode = kode)
        // Checks run in this order and only the first failing one is reported; a blank suffix is
        // rejected in edit mode too.
        val message = when {
            selectedHeader.value == null && !isEdit.value -> "Pilih Header Biaya"
            kodeSuffix.value.isBlank() -> "Kode tidak boleh kosong"
            item.nama.isNullOrBlank() -> "Nama tidak boleh kosong"
            // The duplicate check runs only for new entries and uses a fresh repository list.
            !isEdit.value && biayaRepo.getBiayaList().any { it.kode == kode } -> "Kode $kode sudah terdaftar"
            else -> null
        }
        if (message != null) {
            toastLevel.value = ToastLevel.Warning
            // showSnackbar suspends until the message is dismissed, so the return waits for it.
            snackbarHostState.showSnackbar(message)
            return@save
        }
        try {
            isProcessing.value = true
            biayaRepo.saveBiaya(item)
            // The upload is launched in its own coroutine, so the save does not wait for it.
            scope.launchMasterUpload(biayaRepo::uploadUnsynced)
            toastLevel.value = ToastLevel.Success
            // Captured before resetForm sets isEdit back to false, otherwise an edit would be
            // reported as a new entry.
            val wasEdit = isEdit.value
            // Launched separately so the reset and reload run without waiting for the snackbar to
            // close.
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Biaya diperbarui" else "Biaya baru ditambahkan") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing.value = false
        }
    }

    // Does nothing outside edit mode, because only then does biayaItem hold a stored kode.
    val deleteBiaya: suspend () -> Unit = {
        if (isEdit.value) {
            try {
                isProcessing.value = true
                // Deletion is by kode alone; the rest of the item is not used.
                biayaRepo.deleteBiaya(biayaItem.value.kode)
                toastLevel.value = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Biaya dihapus") }
                resetForm()
                loadData()
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
            } finally {
                isProcessing.value = false
            }
        }
    }

    // Keyed on Unit, so the first load and the initial focus run once when the screen enters
    // composition.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // The frame receives the same showListDialog state that the F5 handler and the search button
    // set.
    MasterCrudFrame(
        title = "Data Biaya",
        subtitle = "Kelola jenis biaya operasional",
        listTitle = "Daftar Biaya",
        onBack = onBack,
        isWideScreen = isWideScreen,
        showListDialog = showListDialog,
        snackbarHostState = snackbarHostState,
        toastLevel = toastLevel,
        form = {
            MasterFormTitle(isEdit.value, "Biaya")
            ExposedDropdownMenuBox(
                expanded = headerExpanded.value,
                onExpandedChange = { if (!isEdit.value) setHeaderExpanded(headerExpanded, it) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Read-only and disabled while editing, so the header of an existing kode cannot
                // be changed.
                CommonCompactOutlinedInput(
                    value = selectedHeader.value?.let { "${it.id} - ${it.nama}" }.orEmpty(),
                    onValueChange = {},
                    label = "Header Biaya",
                    readOnly = true,
                    enabled = !isEdit.value,
                    modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, !isEdit.value),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = headerExpanded.value) },
                )
                // Dismissing closes the menu and leaves the selected header unchanged.
                ExposedDropdownMenu(expanded = headerExpanded.value, onDismissRequest = { setHeaderExpanded(headerExpanded, false) }) {
                    // The menu lists the headers from the last load; with none loaded it is empty.
                    biayaHeaders(biayaHeaders).forEach { header ->
                        DropdownMenuItem(
                            text = { Text("${header.id} - ${header.nama}") },
                            onClick = {
                                setSelectedHeader(selectedHeader, header)
                                setHeaderExpanded(headerExpanded, false)
                                if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Non-digit characters are dropped as typed, so "12a3" becomes "123".
                CommonCompactOutlinedInput(
                    value = kodeSuffix.value,
                    onValueChange = { setKodeSuffix(kodeSuffix, it.filter(Char::isDigit)) },
                    label = "Kode",
                    modifier = Modifier.weight(1f).focusRequester(focusKode)
                        .onKeyEvent { ShowListKeyHandler(showListDialog)(it) || HeaderExpandedKeyHandler(headerExpanded)(it) },
                    enabled = !isEdit.value,
                    leadingIcon = { Text(if (isEdit.value) biayaItem.value.kode.take(6) else headerKode()) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        scope.launch {
                            // An empty suffix is filled with the next free number; otherwise the
                            // typed kode is checked against existing items before focus moves on.
                            if (kodeSuffix.value.isEmpty()) getNum() else checkExistingBiaya(checkExisting)
                            focusNama.requestFocus()
                        }
                    }),
                    trailingIcon = if (!isWideScreen.value) {
                        { IconButton(onClick = { setShowListDialog(showListDialog, true) }) { Icon(Icons.Default.Search, contentDescription = "Daftar Biaya") } }
                    } else null,
                )
                // Disabled while editing, because the stored kode is kept and never renumbered.
                CommonCompactButton(
                    text = "AUTO",
                    onClick = { scope.launch { focusAfterGetNum(getNum, focusNama) } },
                    modifier = Modifier.padding(top = 8.dp),
                    icon = Icons.Default.Tag,
                    enabled = !isEdit.value,
                )
            }
            Spacer(Modifier.height(8.dp))
            CommonCompactOutlinedInput(
                value = biayaItem.value.nama.orEmpty(),
                onValueChange = { setBiayaItem(biayaItem, biayaItem.value.copy(nama = it.toProperCase())) },
                label = "Nama Biaya",
                modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { saveBiayaOnNamaDone(saveBiaya) } }),
            )
            MasterFormButtons(
                isEdit = isEdit.value,
                isProcessing = isProcessing.value,
                onSave = { scope.launch { saveBiayaOnSimpanClick(saveBiaya) } },
                onCancel = { resetForm() },
                onDelete = { scope.launch { deleteBiayaAction(deleteBiaya) } },
            )
        },
        list = { modifier ->
            MasterListSection(
                title = "Daftar Biaya",
                searchText = searchText,
                searchPlaceholder = "Kode atau nama...",
                isWideScreen = isWideScreen,
                columns = listOf("Kode" to 1f, "Nama" to 2f),
                modifier = modifier,
            ) {
                // Rows follow the kode order of filteredBiaya, and each one opens the item with
                // its header and suffix derived from the kode.
                filteredBiaya.value.forEachIndexed { index, item ->
                    MasterListRow(
                        index,
                        listOf(item.kode to 1f, item.nama.orEmpty() to 2f),
                        editDescription = "Ubah ${item.kode}",
                        onEdit = BiayaListEditAction(item, biayaItem, isEdit, biayaHeaders, selectedHeader, kodeSuffix, isWideScreen, showListDialog),
                    )
                }
                // Shown both when nothing is loaded and when the search matches nothing.
                if (filteredBiaya.value.isEmpty()) MasterListEmpty()
            }
        },
    )
}

// State readers and writers the click and key actions of this file call.
private fun setBiayaItem(biayaItem: MutableState<BiayaModel>, item: BiayaModel) { biayaItem.value = item }
/**
 * Switching to edit mode disables the header, kode and AUTO inputs.
 */
private fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun biayaHeaders(biayaHeaders: MutableState<List<AkunHeaderEntity>>): List<AkunHeaderEntity> = biayaHeaders.value
/**
 * A null header clears the header display and makes headerKode empty.
 */
private fun setSelectedHeader(selectedHeader: MutableState<AkunHeaderEntity?>, header: AkunHeaderEntity?) { selectedHeader.value = header }
/**
 * Only the kode input filters to digits; BiayaListEditAction passes the raw remainder of the
 * stored kode.
 */
private fun setKodeSuffix(kodeSuffix: MutableState<String>, value: String) { kodeSuffix.value = value }
private fun isWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
/**
 * Set to true by F5 and by the search button, and to false by the edit actions on narrow screens.
 */
private fun setShowListDialog(showListDialog: MutableState<Boolean>, value: Boolean) { showListDialog.value = value }
private fun setHeaderExpanded(headerExpanded: MutableState<Boolean>, value: Boolean) { headerExpanded.value = value }

/**
 * A function object passed as onEdit for a list row; unlike the no-header action, it also recovers
 * the header and the suffix from the item's kode.
 */
class BiayaListEditAction(
    private val item: BiayaModel,
    private val biayaItemDelegate: MutableState<BiayaModel>,
    private val isEditDelegate: MutableState<Boolean>,
    private val biayaHeadersDelegate: MutableState<List<AkunHeaderEntity>>,
    private val selectedHeaderDelegate: MutableState<AkunHeaderEntity?>,
    private val kodeSuffixDelegate: MutableState<String>,
    private val isWideScreenDelegate: State<Boolean>,
    private val showListDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The item goes into the form before the header and suffix are set, and all of these are
     * separate state writes.
     */
    override fun invoke() {
        setBiayaItem(biayaItemDelegate, item)
        setIsEdit(isEditDelegate, true)
        // The first 6 characters of the kode hold the header id, the rest is the suffix
        val headerId = item.kode.take(6).toIntOrNull()
        // A non-numeric prefix gives a null id, so no header matches and the selected header is
        // cleared.
        val header = biayaHeaders(biayaHeadersDelegate).find { it.id == headerId }
        // Set even when null, so the previous header never stays beside an unrelated kode.
        setSelectedHeader(selectedHeaderDelegate, header)
        // For kode "0000120007", the header id is 12 and the suffix is "0007"; kodes shorter than
        // six characters give an empty suffix.
        setKodeSuffix(kodeSuffixDelegate, item.kode.drop(6))
        // On narrow screens the dialog covers the form, so it is closed to show the edit.
        if (!isWideScreen(isWideScreenDelegate)) {
            setShowListDialog(showListDialogDelegate, false)
        }
    }
}

/**
 * Opens an item for editing without deriving a header or suffix from its kode.
 */
class BiayaListEditNoHeaderAction(
    private val item: BiayaModel,
    private val biayaItemDelegate: MutableState<BiayaModel>,
    private val isEditDelegate: MutableState<Boolean>,
    private val isWideScreenDelegate: State<Boolean>,
    private val showListDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The header and suffix stay as they were typed, which already match the item's kode.
     */
    override fun invoke() {
        setBiayaItem(biayaItemDelegate, item)
        setIsEdit(isEditDelegate, true)
        // Wide screens show the list beside the form, so the list is left as it is.
        if (!isWideScreen(isWideScreenDelegate)) setShowListDialog(showListDialogDelegate, false)
    }
}

/**
 * Wraps showListDialog as a key handler so the kode input can chain it with the F6 handler.
 */
class ShowListKeyHandler(
    private val showListDialogDelegate: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Opens the list dialog on F5 KeyDown; any other event passes on unhandled.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.F5) {
            // Returning true consumes the key so the text field does not receive it.
            setShowListDialog(showListDialogDelegate, true)
            true
        } else {
            false
        }
}

/**
 * Key handler that expands the header on F6 and reports the event consumed.
 */
class HeaderExpandedKeyHandler(
    private val headerExpandedDelegate: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Key-up events and other keys return false and reach the text field unchanged.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.F6) {
            // Only opens the menu; closing it is left to the dropdown's own dismiss and selection.
            setHeaderExpanded(headerExpandedDelegate, true)
            true
        } else {
            false
        }
}
