/*
 * Keeps the EDC master list in composable state. loadData reads the list from the repository, and
 * a keyed effect derives the searched, sorted view that the list renders. The form edits one
 * EDCModel plus the typed account suffix. Saving or deleting validates, writes through the
 * repository, clears the form and then reloads the list; saving also starts launchMasterUpload.
 * MasterCrudFrame lays out the form, the list and the narrow-screen sheet, and picking a row hands
 * the item and the form states to EdcSelectAction.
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
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.EDCModel
import snr.keikopos.util.BackHandler

/** Account header of the EDC banks: an EDC's account number is this prefix and its own suffix. */
private const val EDC_ACCOUNT_PREFIX = "111102"

/**
 * EDC machines (banks for non-cash payment): add, edit and delete, with the list beside the form
 * (or in a sheet, F5). The account number is 111102 followed by the suffix typed here.
 */
@Composable
fun EDCScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val edcRepo = repositorySwitcher.edcRepository
    // Full list as last read from the repository. filteredEDC is derived from it and from
    // searchText by the effect below, and filteredEDC is what the list shows.
    val listEDC = remember { mutableStateOf<List<EDCModel>>(emptyList()) }
    val filteredEDC = remember { mutableStateOf<List<EDCModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    // Holds the bank name and, when editing, the stored account number. For a new EDC the number
    // is built only at save time from edcSuffix.
    val edcItem = remember { mutableStateOf(EDCModel()) }
    val edcSuffix = remember { mutableStateOf("") }
    // Besides choosing the save message and enabling delete, this disables the No Account field,
    // so a loaded account number cannot be retyped.
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    // True only while a validated save or a delete is running. It is passed to MasterFormButtons.
    val isProcessing = remember { mutableStateOf(false) }

    val focusSuffix = remember { FocusRequester() }
    val focusBank = remember { FocusRequester() }

    // Failures are only printed. The previous list stays on screen, and callers carry on after it
    // as if it had succeeded.
    val loadData: suspend () -> Unit = {
        try {
            listEDC.value = edcRepo.getEdcList()
        } catch (e: Exception) {
            println("Error loading EDC: ${e.message}")
        }
    }

    // Re-runs whenever the search text or the loaded list changes. Sorting wraps both branches, so
    // a blank search shows the whole list in EdcBankComparator order. A null bank is searched as
    // empty text.
    LaunchedEffect(searchText.value, listEDC.value) {
        val search = searchText.value
        filteredEDC.value = (if (search.isBlank()) listEDC.value
        else listEDC.value.filter { it.noAccount.contains(search, ignoreCase = true) || it.bank.orEmpty().contains(search, ignoreCase = true) })
            .sortedWith(EdcBankComparator())
    }

    // Returns the form to add mode with an empty model and suffix. Focus goes back to the suffix
    // field only when a hardware keyboard is reported.
    fun resetForm() {
        isEdit.value = false
        edcItem.value = EDCModel()
        edcSuffix.value = ""
        if (AppState.isHardwareKeyboardAvailable()) focusSuffix.requestFocus()
    }

    val saveEDC: suspend () -> Unit = save@{
        // In edit mode the stored number is kept. Otherwise the number is the prefix joined to the
        // trimmed suffix, e.g. suffix 42 gives 11110242.
        val item = edcItem.value.copy(noAccount = if (isEdit.value) edcItem.value.noAccount else EDC_ACCOUNT_PREFIX + edcSuffix.value.trim())
        val message = when {
            // Checks run in order, and only the first failure is shown. The blank-suffix check
            // also runs in edit mode, so edcSuffix must hold a value when an item is loaded. The
            // duplicate test reads the repository afresh rather than the cached list, and it is
            // skipped when editing.
            edcSuffix.value.isBlank() -> "No Account tidak boleh kosong"
            item.bank.isNullOrBlank() -> "Nama Bank tidak boleh kosong"
            !isEdit.value && edcRepo.getEdcList().any { it.noAccount == item.noAccount } -> "No Account ${item.noAccount} sudah terdaftar"
            else -> null
        }
        if (message != null) {
            toastLevel.value = ToastLevel.Warning
            // Awaited: showSnackbar suspends until the message is dismissed, so this save
            // coroutine ends only then. isProcessing was never set on this path.
            snackbarHostState.showSnackbar(message)
            return@save
        }
        try {
            // Set only once validation has passed. The finally block clears it on both success and
            // failure.
            isProcessing.value = true
            edcRepo.saveEdc(item)
            // The upload is started in the screen scope and not awaited, so a slow upload does not
            // hold up the form.
            scope.launchMasterUpload(edcRepo::uploadUnsynced)
            toastLevel.value = ToastLevel.Success
            // Captured before resetForm sets isEdit to false, so the message matches the mode the
            // save ran in.
            val wasEdit = isEdit.value
            // Launched on its own so that the reset and reload below do not wait for the snackbar
            // to be dismissed.
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "EDC diperbarui" else "EDC baru ditambahkan") }
            resetForm()
            // The reload runs after the reset, so the list picks up the row just written.
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            // The error message is awaited inside the save coroutine. isProcessing is cleared only
            // after it is dismissed.
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing.value = false
        }
    }

    // Does nothing unless an existing EDC is loaded in the form. The delete goes by account
    // number.
    val deleteEDC: suspend () -> Unit = {
        if (isEdit.value) {
            try {
                isProcessing.value = true
                edcRepo.deleteEdc(edcItem.value.noAccount)
                toastLevel.value = ToastLevel.Success
                // Launched rather than awaited, so the reset, the reload and the finally block do
                // not wait for dismissal.
                scope.launch { snackbarHostState.showSnackbar("EDC dihapus") }
                resetForm()
                loadData()
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                // Also launched, so isProcessing is cleared as soon as the failure is caught.
                scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
            } finally {
                isProcessing.value = false
            }
        }
    }

    // Runs once when the screen enters composition: the first load, then the initial focus.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusSuffix.requestFocus()
    }

    // The suffix field keeps digits only (typing 12a3 stores 123), is disabled in edit mode and
    // hands its key events to EdcF5Shortcut. Its search icon appears only on narrow screens and
    // opens the list sheet. The bank name is upper-cased on every change. Done on the bank name
    // and the save button both pass saveEDC to runner wrappers launched in the screen scope;
    // delete goes through DeleteEdcRunner.
    MasterCrudFrame(
        title = "Data EDC",
        subtitle = "Kelola mesin EDC dan rekening bank",
        listTitle = "Daftar EDC",
        onBack = onBack,
        isWideScreen = isWideScreen,
        showListDialog = showListDialog,
        snackbarHostState = snackbarHostState,
        toastLevel = toastLevel,
        form = {
            MasterFormTitle(isEdit.value, "EDC")
            CommonCompactOutlinedInput(
                value = edcSuffix.value,
                onValueChange = { edcSuffix.value = it.filter(Char::isDigit) },
                label = "No Account",
                modifier = Modifier.fillMaxWidth().focusRequester(focusSuffix).onKeyEvent(EdcF5Shortcut(showListDialog)),
                enabled = !isEdit.value,
                leadingIcon = { Text(EDC_ACCOUNT_PREFIX) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusBank.requestFocus() }),
                trailingIcon = if (!isWideScreen.value) {
                    { IconButton(onClick = { showListDialog.value = true }) { Icon(Icons.Default.Search, contentDescription = "Daftar EDC") } }
                } else null,
            )
            Spacer(Modifier.height(8.dp))
            CommonCompactOutlinedInput(
                value = edcItem.value.bank.orEmpty(),
                onValueChange = { edcItem.value = edcItem.value.copy(bank = it.uppercase()) },
                label = "Nama Bank",
                modifier = Modifier.fillMaxWidth().focusRequester(focusBank),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { SaveEdcRunnerOnBankDone(saveEDC)(this) } }),
            )
            MasterFormButtons(
                isEdit = isEdit.value,
                isProcessing = isProcessing.value,
                onSave = { scope.launch { SaveEdcRunnerOnSimpanClick(saveEDC)(this) } },
                onCancel = { resetForm() },
                onDelete = { scope.launch { DeleteEdcRunner(deleteEDC)(this) } },
            )
        },
        list = { modifier ->
            MasterListSection(
                title = "Daftar EDC",
                searchText = searchText,
                searchPlaceholder = "Bank atau no account...",
                isWideScreen = isWideScreen,
                columns = listOf("No Account" to 1f, "Bank" to 2f),
                modifier = modifier,
            ) {
                // Rows come from the filtered, sorted list. Choosing a row is handled by
                // EdcSelectAction, which receives the states it may set.
                filteredEDC.value.forEachIndexed { index, item ->
                    MasterListRow(
                        index,
                        listOf(item.noAccount to 1f, item.bank.orEmpty() to 2f),
                        editDescription = "Ubah ${item.noAccount}",
                        onEdit = EdcSelectAction(item, edcItem, isEdit, edcSuffix, isWideScreen, showListDialog),
                    )
                }
                // Shown both when nothing is loaded and when the search matches nothing.
                if (filteredEDC.value.isEmpty()) MasterListEmpty()
            }
        },
    )
}
