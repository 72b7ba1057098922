/*
 * Edits stock locations through MasterCrudFrame. loadData reads the list, a keyed effect derives
 * the searched view, and the form holds one LokasiModel. Next on the kode runs checkExisting,
 * which switches to edit mode when the kode matches, and then focuses the name field. Saving
 * validates, gives new rows a UUID, writes, starts an upload, resets and reloads. Deletion goes by
 * kode and follows the same reset-then-reload order. Two private helpers choose the save message
 * and run the lookup-then-focus step.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.LokasiModel
import snr.keikopos.util.BackHandler
import java.util.UUID
import androidx.compose.runtime.MutableState

/**
 * Stock locations (toko, gudang, …): add, edit and delete, with the list beside the form (or in a
 * sheet, F5). Kode's Next loads the location with that kode for editing.
 */
@Composable
fun LokasiScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val lokasiRepo = repositorySwitcher.lokasiRepository
    val listLokasi = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    val filteredLokasi = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val lokasiItem = remember { mutableStateOf(LokasiModel()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val isProcessing = remember { mutableStateOf(false) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Failures are only printed, and the previous list stays in place.
    val loadData: suspend () -> Unit = {
        try {
            listLokasi.value = lokasiRepo.getLokasiList()
        } catch (e: Exception) {
            println("Error loading Lokasi: ${e.message}")
        }
    }

    // Matches the kode or the nama, ignoring case, and keeps the repository's order.
    LaunchedEffect(searchText.value, listLokasi.value) {
        val search = searchText.value
        filteredLokasi.value = if (search.isBlank()) listLokasi.value
        else listLokasi.value.filter { it.kode.contains(search, ignoreCase = true) || it.nama.orEmpty().contains(search, ignoreCase = true) }
    }

    // Clears the model and edit mode. Focus returns to the kode field only when a hardware
    // keyboard is reported.
    fun resetForm() {
        isEdit.value = false
        lokasiItem.value = LokasiModel()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Acts only in add mode with a non-blank kode. The match is exact against the cached list, and
    // kode input is upper-cased as typed, so typed codes compare in upper case.
    val checkExisting: suspend () -> Unit = {
        if (!isEdit.value && lokasiItem.value.kode.isNotBlank()) {
            listLokasi.value.find { it.kode == lokasiItem.value.kode }?.let {
                lokasiItem.value = it
                isEdit.value = true
            }
        }
    }

    val saveLokasi: suspend () -> Unit = save@{
        // Nothing is trimmed: the kode and nama are stored as held by the form.
        val item = lokasiItem.value
        val message = when {
            item.kode.isBlank() -> "Kode tidak boleh kosong"
            item.nama.isNullOrBlank() -> "Nama tidak boleh kosong"
            // The duplicate test is an exact match against a fresh read from the repository. It is
            // skipped in edit mode.
            !isEdit.value && lokasiRepo.getLokasiList().any { it.kode == item.kode } -> "Kode ${item.kode} sudah terdaftar"
            else -> null
        }
        if (message != null) {
            toastLevel.value = ToastLevel.Warning
            // Awaited until dismissed. isProcessing is never set on this path.
            snackbarHostState.showSnackbar(message)
            return@save
        }
        try {
            isProcessing.value = true
            // An existing id is kept; a blank one is replaced with a random UUID before the write.
            lokasiRepo.saveLokasi(if (item.id.isBlank()) item.copy(id = UUID.randomUUID().toString()) else item)
            scope.launchMasterUpload(lokasiRepo::uploadUnsynced)
            toastLevel.value = ToastLevel.Success
            // A separate state holding the mode at save time. resetForm below sets isEdit to
            // false, and this copy keeps the message tied to the mode the save ran in.
            val wasEdit = mutableStateOf(isEdit.value)
            // Launched so that the reset and reload do not wait for the snackbar to be dismissed.
            scope.launch { showLokasiSavedSnackbar(snackbarHostState, wasEdit) }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing.value = false
        }
    }

    // Acts only when an existing location is loaded. The delete goes by kode.
    val deleteLokasi: suspend () -> Unit = {
        if (isEdit.value) {
            try {
                isProcessing.value = true
                lokasiRepo.deleteLokasi(lokasiItem.value.kode)
                toastLevel.value = ToastLevel.Success
                // Launched rather than awaited, so the reset, the reload and the finally block
                // follow at once.
                scope.launch { snackbarHostState.showSnackbar("Data berhasil dihapus") }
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

    // Runs once when the screen enters composition: the first load, then focus on the kode field.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // The kode field is disabled in edit mode, upper-cases its input and passes key events to
    // handleF5ShowList. Its search icon appears only on narrow screens and opens the list sheet.
    // The name passes through toProperCase on every change. Done on the name and the save button
    // both launch saveLokasi.
    MasterCrudFrame(
        title = "Data Lokasi",
        subtitle = "Kelola lokasi toko dan gudang",
        listTitle = "Daftar Lokasi",
        onBack = onBack,
        isWideScreen = isWideScreen,
        showListDialog = showListDialog,
        snackbarHostState = snackbarHostState,
        toastLevel = toastLevel,
        form = {
            MasterFormTitle(isEdit.value, "Lokasi")
            CommonCompactOutlinedInput(
                value = lokasiItem.value.kode,
                onValueChange = { lokasiItem.value = lokasiItem.value.copy(kode = it.uppercase()) },
                label = "Kode",
                modifier = Modifier.fillMaxWidth().focusRequester(focusKode).onKeyEvent { handleF5ShowList(it, showListDialog) },
                enabled = !isEdit.value,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { scope.launch { checkExistingThenFocus(checkExisting, focusNama) } }),
                trailingIcon = if (!isWideScreen.value) {
                    { IconButton(onClick = { showListDialog.value = true }) { Icon(Icons.Default.Search, contentDescription = "Daftar Lokasi") } }
                } else null,
            )
            Spacer(Modifier.height(8.dp))
            CommonCompactOutlinedInput(
                value = lokasiItem.value.nama.orEmpty(),
                onValueChange = { lokasiItem.value = lokasiItem.value.copy(nama = it.toProperCase()) },
                label = "Nama Lokasi",
                modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { saveLokasi() } }),
            )
            MasterFormButtons(
                isEdit = isEdit.value,
                isProcessing = isProcessing.value,
                onSave = { scope.launch { saveLokasi() } },
                onCancel = { resetForm() },
                onDelete = { scope.launch { deleteLokasi() } },
            )
        },
        list = { modifier ->
            MasterListSection(
                title = "Daftar Lokasi",
                searchText = searchText,
                searchPlaceholder = "Kode atau nama...",
                isWideScreen = isWideScreen,
                columns = listOf("Kode" to 1f, "Nama" to 2f),
                modifier = modifier,
            ) {
                // Picking a row loads it into the form in edit mode and closes the sheet on narrow
                // screens.
                filteredLokasi.value.forEachIndexed { index, item ->
                    MasterListRow(index, listOf(item.kode to 1f, item.nama.orEmpty() to 2f), "Ubah ${item.kode}", onEdit = {
                        lokasiItem.value = item
                        isEdit.value = true
                        if (!isWideScreen.value) showListDialog.value = false
                    })
                }
                // Shown both when nothing is loaded and when no location matches the search.
                if (filteredLokasi.value.isEmpty()) MasterListEmpty()
            }
        },
    )
}

/**
 * Reads the flag it is given. The caller passes a snapshot rather than the live isEdit, because
 * the form may be reset before this runs.
 */
private suspend fun showLokasiSavedSnackbar(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) {
    val message = if (isEdit.value) "Data berhasil diupdate" else "Data berhasil disimpan"
    snackbarHostState.showSnackbar(message)
}

/**
 * The lookup runs to completion before focus moves, so Nama is focused after any switch to edit
 * mode, whether or not a match was found.
 */
private suspend fun checkExistingThenFocus(
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester
) {
    checkExisting()
    focusNama.requestFocus()
}
