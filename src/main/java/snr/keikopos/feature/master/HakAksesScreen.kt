/*
 * Manages access levels, each a level name plus a set of granted keys. loadData fills
 * listHakAkses, and an effect derives the searched view from it. edit copies a level into the form
 * and unpacks its keys into selectedKeys; saving packs the checked keys back into a JSON string
 * list on the model. A save that touches the signed-in level also replaces the session's current
 * rights. Deletion is refused while only one level is loaded. AksesCheckbox draws each key as a
 * toggle that covers the whole row.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.db.entities.aksesKeys
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HakAksesModel
import snr.keikopos.util.BackHandler
import java.util.UUID

/**
 * Access levels: a level name and the menu keys it grants ([HakAksesKeys.allKeys]); users get the
 * rights of the level they are given on the user screen. The last level cannot be deleted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HakAksesScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val hakAksesRepo = repositorySwitcher.hakAksesRepository
    val listHakAkses = remember { mutableStateOf<List<HakAksesModel>>(emptyList()) }
    val filteredHakAkses = remember { mutableStateOf<List<HakAksesModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val hakAksesItem = remember { mutableStateOf(HakAksesModel()) }
    // Working copy of the granted keys while the form is open. It is kept apart from
    // hakAksesItem.akses and written back only on save.
    val selectedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val isProcessing = remember { mutableStateOf(false) }
    val focusLevel = remember { FocusRequester() }

    // Failures are only printed, and the previous list stays in place.
    val loadData: suspend () -> Unit = {
        try {
            listHakAkses.value = hakAksesRepo.getAllHakAkses()
        } catch (e: Exception) {
            println("Error loading Hak Akses: ${e.message}")
        }
    }

    // Matches on the level name, ignoring case. No sorting is applied, so rows keep the
    // repository's order.
    LaunchedEffect(searchText.value, listHakAkses.value) {
        val search = searchText.value
        filteredHakAkses.value = if (search.isBlank()) listHakAkses.value
        else listHakAkses.value.filter { it.level.contains(search, ignoreCase = true) }
    }

    // Clears the level and the selection. Focus returns to the level field only when a hardware
    // keyboard is reported.
    fun resetForm() {
        isEdit.value = false
        hakAksesItem.value = HakAksesModel()
        selectedKeys.value = emptySet()
        if (AppState.isHardwareKeyboardAvailable()) focusLevel.requestFocus()
    }

    // Keys parsed by aksesKeys() become the selection. On narrow screens the list sheet is closed
    // so that the form is visible.
    fun edit(item: HakAksesModel) {
        hakAksesItem.value = item
        selectedKeys.value = item.aksesKeys().toSet()
        isEdit.value = true
        if (!isWideScreen.value) showListDialog.value = false
    }

    val saveHakAkses: suspend () -> Unit = save@{
        // Trimmed before validation and stored trimmed, so "  Kasir " is saved as "Kasir".
        val level = hakAksesItem.value.level.trim()
        val message = when {
            level.isBlank() -> "Level tidak boleh kosong"
            // The duplicate test ignores case and reads the repository afresh, so "admin" is
            // refused when "Admin" exists. It is skipped in edit mode, where the level field is
            // disabled.
            !isEdit.value && hakAksesRepo.getAllHakAkses().any { it.level.equals(level, ignoreCase = true) } -> "Level $level sudah ada"
            else -> null
        }
        if (message != null) {
            toastLevel.value = ToastLevel.Warning
            // Awaited until dismissed. isProcessing is never set on this path.
            snackbarHostState.showSnackbar(message)
            return@save
        }
        try {
            // From here isProcessing stays true until the finally block. The item below keeps an
            // existing id or gets a fresh UUID, and its keys are taken by filtering allKeys. With
            // allKeys [A, B, C] and selection {C, A, X}, it stores ["A","C"]: X is dropped.
            isProcessing.value = true
            // The keys are stored in the order of HakAksesKeys.allKeys.
            val item = hakAksesItem.value.copy(
                id = hakAksesItem.value.id.ifBlank { UUID.randomUUID().toString() },
                level = level,
                akses = Json.encodeToString(ListSerializer(String.serializer()), HakAksesKeys.allKeys.filter { it in selectedKeys.value }),
            )
            hakAksesRepo.saveHakAkses(item)
            // The upload runs in the screen scope and is not awaited.
            scope.launchMasterUpload(hakAksesRepo::uploadUnsynced)
            // The signed-in user's own level takes effect at once.
            if (sessionManager.level == item.level || sessionManager.currentHakAkses?.id == item.id) sessionManager.currentHakAkses = item
            toastLevel.value = ToastLevel.Success
            // Launched so that the reset and reload do not wait for the snackbar to be dismissed.
            scope.launch { snackbarHostState.showSnackbar("Hak Akses berhasil disimpan") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing.value = false
        }
    }

    // Acts only when an existing level is loaded. The delete goes by the level's id.
    val deleteHakAkses: suspend () -> Unit = {
        if (isEdit.value) {
            // At least one level must remain, or no user could be given rights.
            if (listHakAkses.value.size > 1) {
                // The size test counts the cached list, not a fresh read. With two levels loaded,
                // one delete goes through and the next is refused.
                try {
                    isProcessing.value = true
                    hakAksesRepo.deleteHakAkses(hakAksesItem.value.id)
                    toastLevel.value = ToastLevel.Success
                    // Success, error and blocked messages are sent through helpers launched in the
                    // screen scope, so isProcessing is cleared without waiting for dismissal.
                    scope.launch { showDeleteHakAksesSuccess(snackbarHostState) }
                    resetForm()
                    loadData()
                } catch (e: Exception) {
                    toastLevel.value = ToastLevel.Danger
                    scope.launch { showDeleteHakAksesError(snackbarHostState, e) }
                } finally {
                    isProcessing.value = false
                }
            } else {
                // The blocked path never touches isProcessing or the form.
                toastLevel.value = ToastLevel.Warning
                scope.launch { showDeleteHakAksesBlocked(snackbarHostState) }
            }
        }
    }

    // Runs once when the screen enters composition: the first load, then focus on the level field.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusLevel.requestFocus()
    }

    // The level field is disabled in edit mode and passes its key events to handleF5ShowList. Done
    // on it and the save button both run saveHakAkses through runSaveHakAkses. Pilih Semua is
    // checked only when every key of allKeys is selected, and extra keys do not affect that.
    // Toggling it replaces the selection with all keys or with none.
    MasterCrudFrame(
        title = "Hak Akses",
        subtitle = "Kelola level akses dan menu yang boleh dibuka",
        listTitle = "Daftar Level Akses",
        onBack = onBack,
        isWideScreen = isWideScreen,
        showListDialog = showListDialog,
        snackbarHostState = snackbarHostState,
        toastLevel = toastLevel,
        form = {
            MasterFormTitle(isEdit.value, "Level Akses")
            CommonCompactOutlinedInput(
                value = hakAksesItem.value.level,
                onValueChange = { hakAksesItem.value = hakAksesItem.value.copy(level = it) },
                label = "Level",
                modifier = Modifier.fillMaxWidth().focusRequester(focusLevel).onKeyEvent { handleF5ShowList(it, showListDialog) },
                enabled = !isEdit.value,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { runSaveHakAkses(saveHakAkses) } }),
            )
            Spacer(Modifier.height(12.dp))
            val allSelected = selectedKeys.value.containsAll(HakAksesKeys.allKeys)
            AksesCheckbox("Pilih Semua", allSelected, bold = true) { selectedKeys.value = if (it) HakAksesKeys.allKeys.toSet() else emptySet() }
            FlowRow(modifier = Modifier.fillMaxWidth()) {
                // One fixed-width toggle per key, in allKeys order. Keys a loaded level holds
                // outside allKeys get no box and are dropped on the next save.
                HakAksesKeys.allKeys.forEach { key ->
                    AksesCheckbox(key, key in selectedKeys.value, modifier = Modifier.width(170.dp)) {
                        // Builds a new set rather than changing the old one, so the state receives
                        // a new value. Adding a key that is already present leaves the set equal.
                        selectedKeys.value = if (it) selectedKeys.value + key else selectedKeys.value - key
                    }
                }
            }
            MasterFormButtons(
                isEdit = isEdit.value,
                isProcessing = isProcessing.value,
                onSave = { scope.launch { runSaveHakAkses(saveHakAkses) } },
                onCancel = { resetForm() },
                onDelete = { scope.launch { runDeleteHakAkses(deleteHakAkses) } },
            )
        },
        list = { modifier ->
            MasterListSection(
                title = "Daftar Level Akses",
                searchText = searchText,
                searchPlaceholder = "Nama level...",
                isWideScreen = isWideScreen,
                columns = listOf("Level" to 1f, "Menu" to 0.5f),
                modifier = modifier,
            ) {
                // The Menu column shows how many keys are parsed from the stored string, not how
                // many are checked in the form.
                filteredHakAkses.value.forEachIndexed { index, item ->
                    MasterListRow(index, listOf(item.level to 1f, item.aksesKeys().size.toString() to 0.5f), "Ubah ${item.level}", onEdit = { edit(item) })
                }
                // Shown both when nothing is loaded and when no level matches the search.
                if (filteredHakAkses.value.isEmpty()) MasterListEmpty()
            }
        },
    )
}

/** A checkbox with its label; the whole row toggles. */
@Composable
private fun AksesCheckbox(label: String, checked: Boolean, modifier: Modifier = Modifier, bold: Boolean = false, onChange: (Boolean) -> Unit) {
    // The Row carries toggleable with the checkbox role, and the Checkbox has no handler of its
    // own. A click anywhere in the row, the box included, therefore calls onChange once with the
    // flipped value.
    Row(
        modifier = modifier.toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        // A null weight leaves the weight from bodySmall in force. Only the Pilih Semua row passes
        // bold.
        Text(label, style = MaterialTheme.typography.bodySmall, fontWeight = if (bold) FontWeight.Bold else null)
    }
}
