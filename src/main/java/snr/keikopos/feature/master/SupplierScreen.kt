/*
 * Runs the supplier master screen as one composable whose remembered states are the shared data.
 * listSupplier holds the last repository load, filteredSupplier is derived from it and searchText,
 * and supplierItem with isEdit is the form being edited. Entry starts at Kode, where Next hands
 * getAutoCode and checkExisting to runAutoCodeAndCheck, and ends in saveSupplier, which validates,
 * saves, starts an upload, resets the form and reloads the list. Picking a row through
 * SupplierListItemClick loads that supplier in edit mode, where deleteSupplier becomes possible.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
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
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toProperCase
import snr.keikopos.models.SupplierModel
import snr.keikopos.util.BackHandler

/**
 * Suppliers: add, edit and delete, with the list beside the form (or in a sheet, F5). Kode's
 * Next gets an automatic code (S0001, S0002, …) for an empty kode, or loads the supplier with that
 * kode for editing.
 */
@Composable
fun SupplierScreen(onBack: () -> Unit) {
    // Scope tied to this composable; key and button handlers launch the suspend save and delete in
    // it, and those launch their snackbars and the upload here too.
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Severity of the next snackbar; every path writes it just before its message, and both are
    // passed to MasterCrudFrame.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val supplierRepo = repositorySwitcher.supplierRepository
    // Last list loaded from the repository; only loadData writes it, and checkExisting searches
    // it.
    val listSupplier = remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    // Sorted, search-filtered view of listSupplier that the list section draws; only the effect
    // below writes it.
    val filteredSupplier = remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    // The supplier in the form; each field edit replaces it with a copy, and a fresh SupplierModel
    // means an empty new entry.
    val supplierItem = remember { mutableStateOf(SupplierModel()) }
    // True once an existing supplier is loaded: it disables Kode and AUTO, skips the
    // duplicate-kode check on save, and lets delete run.
    val isEdit = remember { mutableStateOf(false) }
    // Whether the list sheet is open; F5 on Kode, the search icon and narrow-screen row picks
    // change it.
    val showListDialog = remember { mutableStateOf(false) }
    // True while a save or delete runs and cleared in finally; MasterFormButtons receives it.
    val isProcessing = remember { mutableStateOf(false) }

    // The focus requesters chain the fields: Next on Nama goes to Alamat, Alamat to Telepon, and
    // Done on Telepon saves.
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusAlamat = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }

    // A failed load only prints the message and leaves listSupplier with its previous contents, so
    // the list shown does not change.
    val loadData: suspend () -> Unit = {
        try {
            listSupplier.value = supplierRepo.getSupplierList()
        } catch (e: Exception) {
            println("Error loading Supplier: ${e.message}")
        }
    }

    // Re-runs whenever the search text or the loaded list changes. A blank search keeps every
    // supplier; otherwise a supplier stays when kode or nama contains the text ignoring case, e.g.
    // search "mak" keeps nama "Makmur Jaya". Both branches sort by kode.
    LaunchedEffect(searchText.value, listSupplier.value) {
        val search = searchText.value
        filteredSupplier.value = if (search.isBlank()) listSupplier.value.sortedBy { it.kode }
        else listSupplier.value.filter { it.kode.contains(search, ignoreCase = true) || it.nama.contains(search, ignoreCase = true) }.sortedBy { it.kode }
    }

    // Returns the form to an empty new entry; it is called after a successful save or delete and
    // by Cancel. Focus goes back to Kode only when a hardware keyboard is reported.
    fun resetForm() {
        isEdit.value = false
        supplierItem.value = SupplierModel()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Next code: the highest number after the prefix plus one, four digits (S0009 → S0010).
    val getAutoCode: suspend () -> Unit = {
        supplierItem.value = supplierItem.value.copy(kode = nextCode("S", supplierRepo.getSupplierList().map { it.kode }, 4))
    }

    // In new-entry mode a kode that exists loads that supplier for editing.
    val checkExisting: suspend () -> Unit = {
        if (!isEdit.value && supplierItem.value.kode.isNotBlank()) {
            // Matches kode exactly against the last loaded list. Because the Kode field uppercases
            // input, typing "s0001" still finds "S0001". With no match the form stays in new-entry
            // mode.
            listSupplier.value.find { it.kode == supplierItem.value.kode }?.let {
                supplierItem.value = it
                isEdit.value = true
            }
        }
    }

    // Validation stops at the first failing rule, in this order: empty kode, empty nama, then, for
    // a new entry only, a kode already in a freshly fetched repository list rather than the cached
    // listSupplier.
    val saveSupplier: suspend () -> Unit = save@{
        val item = supplierItem.value
        val message = when {
            item.kode.isBlank() -> "Kode tidak boleh kosong"
            item.nama.isBlank() -> "Nama tidak boleh kosong"
            !isEdit.value && supplierRepo.getSupplierList().any { it.kode == item.kode } -> "Kode ${item.kode} sudah terdaftar"
            else -> null
        }
        // The warning is awaited directly, so this call suspends until the snackbar is dismissed,
        // and nothing is saved.
        if (message != null) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar(message)
            return@save
        }
        try {
            // Set inside try so that finally clears it whether the save succeeds or throws.
            isProcessing.value = true
            supplierRepo.saveSupplier(item)
            // Reached only after saveSupplier returned without throwing; launchMasterUpload
            // receives the scope and uploadUnsynced.
            scope.launchMasterUpload(supplierRepo::uploadUnsynced)
            toastLevel.value = ToastLevel.Success
            // Captured before resetForm clears isEdit, because the launched snackbar may run after
            // the reset; an edit then still reports "Supplier diperbarui".
            val wasEdit = isEdit.value
            // Launched separately because showSnackbar suspends until dismissal; awaiting it here
            // would hold back the reset and the reload.
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Supplier diperbarui" else "Supplier baru ditambahkan") }
            resetForm()
            // Reloads after the reset so the list includes the saved supplier.
            loadData()
        } catch (e: Exception) {
            // Any exception from the save, the upload call, the reset or the reload lands here.
            // This message is awaited, so isProcessing stays true until it is dismissed.
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing.value = false
        }
    }

    // Does nothing unless a supplier is loaded for editing; it deletes by the loaded kode, then
    // resets and reloads the same way as save.
    val deleteSupplier: suspend () -> Unit = {
        if (isEdit.value) {
            try {
                isProcessing.value = true
                // The kode cannot have changed since the load, because the Kode field is disabled
                // in edit mode.
                supplierRepo.deleteSupplier(supplierItem.value.kode)
                toastLevel.value = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Supplier dihapus") }
                resetForm()
                loadData()
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                // Unlike the save error, this snackbar is launched, so finally clears isProcessing
                // at once.
                scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
            } finally {
                isProcessing.value = false
            }
        }
    }

    // Runs once on first composition: it loads the list, then focuses Kode when a hardware
    // keyboard is reported.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // MasterCrudFrame gets the form and the list as two content slots, plus the shared dialog,
    // snackbar and toast state.
    MasterCrudFrame(
        title = "Data Supplier",
        subtitle = "Kelola data pemasok",
        listTitle = "Daftar Supplier",
        onBack = onBack,
        isWideScreen = isWideScreen,
        showListDialog = showListDialog,
        snackbarHostState = snackbarHostState,
        toastLevel = toastLevel,
        form = {
            MasterFormTitle(isEdit.value, "Supplier")
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is uppercased on every change, and key events go to handleF5ShowList with
                // showListDialog. The trailing search icon appears only when isWideScreen is
                // false.
                CommonCompactOutlinedInput(
                    value = supplierItem.value.kode,
                    onValueChange = { supplierItem.value = supplierItem.value.copy(kode = it.uppercase()) },
                    label = "Kode",
                    modifier = Modifier.weight(1f).focusRequester(focusKode).onKeyEvent { handleF5ShowList(it, showListDialog) },
                    enabled = !isEdit.value,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { scope.launch { runAutoCodeAndCheck(getAutoCode, checkExisting, focusNama, supplierItem) } }),
                    trailingIcon = if (!isWideScreen.value) {
                        { IconButton(onClick = { showListDialog.value = true }) { Icon(Icons.Default.Search, contentDescription = "Daftar Supplier") } }
                    } else null,
                )
                // Hands getAutoCode and focusNama to runAutoCodeAndFocus. Like Kode, it is
                // disabled in edit mode, so a loaded supplier's kode cannot be replaced.
                CommonCompactButton(
                    text = "AUTO",
                    onClick = { scope.launch { runAutoCodeAndFocus(getAutoCode, focusNama) } },
                    modifier = Modifier.padding(top = 8.dp),
                    icon = Icons.Default.Tag,
                    enabled = !isEdit.value,
                )
            }
            Spacer(Modifier.height(8.dp))
            CommonCompactOutlinedInput(
                value = supplierItem.value.nama,
                onValueChange = { supplierItem.value = supplierItem.value.copy(nama = it.toProperCase()) },
                label = "Nama Supplier",
                modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusAlamat.requestFocus() }),
            )
            Spacer(Modifier.height(8.dp))
            CommonCompactOutlinedInput(
                value = supplierItem.value.alamat.orEmpty(),
                onValueChange = { supplierItem.value = supplierItem.value.copy(alamat = it) },
                label = "Alamat",
                modifier = Modifier.fillMaxWidth().focusRequester(focusAlamat),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusTelepon.requestFocus() }),
            )
            Spacer(Modifier.height(8.dp))
            CommonCompactOutlinedInput(
                value = supplierItem.value.telepon.orEmpty(),
                onValueChange = { supplierItem.value = supplierItem.value.copy(telepon = it) },
                label = "Telepon",
                modifier = Modifier.fillMaxWidth().focusRequester(focusTelepon),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { runSaveSupplier(saveSupplier) } }),
            )
            MasterFormButtons(
                isEdit = isEdit.value,
                isProcessing = isProcessing.value,
                onSave = { scope.launch { runSaveSupplier(saveSupplier) } },
                onCancel = { resetForm() },
                onDelete = { scope.launch { runDeleteSupplier(deleteSupplier) } },
            )
        },
        list = { modifier ->
            MasterListSection(
                title = "Daftar Supplier",
                searchText = searchText,
                searchPlaceholder = "Kode atau nama...",
                isWideScreen = isWideScreen,
                columns = listOf("Kode" to 1f, "Nama" to 2f, "Telepon" to 1.2f, "Hutang" to 1f),
                modifier = modifier,
            ) {
                // Each row passes its index and four cells whose weights match the header columns;
                // the Hutang cell shows saldo through formatCurrency. Every row builds its own
                // SupplierListItemClick holding that row's supplier.
                filteredSupplier.value.forEachIndexed { index, item ->
                    MasterListRow(
                        index,
                        listOf(item.kode to 1f, item.nama to 2f, item.telepon.orEmpty() to 1.2f, formatCurrency(item.saldo) to 1f),
                        editDescription = "Ubah ${item.kode}",
                        onEdit = SupplierListItemClick(item, supplierItem, isEdit, isWideScreen, showListDialog),
                    )
                }
                // Shown whenever no supplier passes the filter, including before the first load
                // has finished.
                if (filteredSupplier.value.isEmpty()) MasterListEmpty()
            }
        },
    )
}

// State readers and writers the list's click actions call.
private fun readWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
private fun writeSupplierItem(supplierItem: MutableState<SupplierModel>, item: SupplierModel) { supplierItem.value = item }
private fun writeIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun writeShowListDialog(showListDialog: MutableState<Boolean>, value: Boolean) { showListDialog.value = value }

/**
 * Row action holding one supplier and the screen's form states. Invoking it writes the supplier
 * into the form, turns on edit mode and closes the list dialog on narrow screens. It keeps the
 * MutableState objects themselves, so its writes reach the screen that built it.
 */
internal class SupplierListItemClick(
    private val item: SupplierModel,
    private val supplierItemState: MutableState<SupplierModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Loads the tapped item into the form before switching to edit mode.
        writeSupplierItem(supplierItemState, item)
        writeIsEdit(isEditState, true)
        // Narrow screens show the list as a dialog, so it is closed after selection; wide screens
        // keep it.
        if (!readWideScreen(isWideScreenState)) writeShowListDialog(showListDialogState, false)
    }
}

/**
 * Takes the same five values as SupplierListItemClick; SupplierScreen's rows build
 * SupplierListItemClick, not this class.
 */
internal class SupplierListItemTap(
    private val item: SupplierModel,
    private val supplierItemState: MutableState<SupplierModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Same steps as SupplierListItemClick: load item, enable edit, close dialog only on narrow
        // screens.
        writeSupplierItem(supplierItemState, item)
        writeIsEdit(isEditState, true)
        if (!readWideScreen(isWideScreenState)) writeShowListDialog(showListDialogState, false)
    }
}
