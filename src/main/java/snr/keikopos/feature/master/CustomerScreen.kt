/*
 * Builds the customer master screen: a form that adds, edits and deletes customers, and a
 * searchable customer list. The list sits beside the form on a wide screen with showList, or opens
 * in a sheet otherwise. CustomerScreen owns all state as remembered MutableStates and builds
 * suspend lambdas for loading, auto-coding, saving, deleting and lookup. It passes these lambdas
 * and the same state objects down to customerCardContent and the list composables, so every part
 * reads and writes one shared copy. Data flows from the repository into listCustomer, then through
 * a search filter into filteredCustomer. Picking a row, scanning or typing an existing kode copies
 * that customer into customerItem and sets isEdit. Saving or deleting writes through the
 * repository, resets the form and reloads the list.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonDivider
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils
import java.util.UUID
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CommonCRUDOutlineTextField
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.toProperCase
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SnackbarData
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * With showList the screen shows a top bar, fills the whole size and top-aligns its content.
 * Without it the form is centred and, on a wide screen, only fills the width. The system back
 * action (BackHandler) and a hardware Escape or Back key-down both call onBack.
 */
@Composable
fun CustomerScreen(
    onBack: () -> Unit,
    showList: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // CustomerSnackbar reads this level when it draws a message. Every message path therefore sets
    // the level before calling showSnackbar.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    // The customer lambdas below are remembered with customerRepo as a key. A different repository
    // from the switcher therefore rebuilds them.
    val customerRepo = repositorySwitcher.customerRepository
    // Holds the repository result unsorted. Only filteredCustomer, which the LaunchedEffect below
    // derives from it and from searchText, is rendered.
    val listCustomer = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val filteredCustomer = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    // Working copy behind every form field. The blank model built from three empty strings means a
    // new customer, and the same blank model is restored after a save, a delete and BATAL with the
    // list shown.
    val customerItem =
        remember {
            mutableStateOf(
                CustomerModel(
                    "",
                    "",
                    "",
                ),
            )
        }
    // True once customerItem was loaded from the list, a scan or an existing kode. It disables the
    // Kode field and the AUTO button, makes saving keep the id and registered time, and shows
    // HAPUS.
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    // Set during auto-coding, saving and deleting. getAutoCode does nothing while it is already
    // true, and the buttons take their loading and enabled state from it.
    val isProcessing = remember { mutableStateOf(false) }

    // Each field's Next action moves to the next requester: kode, nama, alamat, region, telepon,
    // email, saldo awal, then NPWP, whose Done action saves.
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusAlamat = remember { FocusRequester() }
    val focusRegion = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }
    val focusEmail = remember { FocusRequester() }
    val focusSaldoAwal = remember { FocusRequester() }
    val focusNPWP = remember { FocusRequester() }

    // Replaces listCustomer with the full repository list, which re-runs the filter effect below.
    // A failure is only printed, and the previous list stays on screen.
    val loadData = remember(customerRepo) {
        suspend {
            try {
                listCustomer.value = customerRepo.getCustomerList()
            } catch (e: Exception) {
                println("Error loading Customer: ${e.message}")
            }
        }
    }

    // Re-runs whenever the search text or the loaded list changes. A blank search keeps every
    // customer; otherwise a customer stays when kode or nama contains the text, ignoring case.
    // Either way the result is sorted by kode. For example, "an" keeps nama "Andi" and "Hartono",
    // and a kode containing "AN".
    LaunchedEffect(searchText.value, listCustomer.value) {
        val search = searchText.value
        filteredCustomer.value = if (search.isBlank()) listCustomer.value.sortedBy { it.kode } else listCustomer.value.filter { it.kode.contains(search, ignoreCase = true) || it.nama.contains(search, ignoreCase = true) }.sortedBy { it.kode }
    }

    // Reads the list fresh from the repository rather than from listCustomer. Only codes starting
    // with "C" count, and a suffix that is not a number counts as 0. For example, C0007, C0012 and
    // CX1 give max 12, so the form gets C0013. Past C9999 the result is C10000, since padStart
    // only pads up to four digits. Only kode is changed; the other form fields stay as typed.
    val getAutoCode = remember(customerRepo) {
        suspend {
            if (!isProcessing.value) {
                isProcessing.value = true
                try {
                    val all = customerRepo.getCustomerList()
                    val prefix = "C"
                    // Next code is the highest numeric suffix after the prefix plus one, zero-padded
                    var maxNum = 0
                    all.forEach {
                        if (it.kode.startsWith(prefix)) {
                            val num = it.kode.substring(prefix.length).toIntOrNull() ?: 0
                            if (num > maxNum) maxNum = num
                        }
                    }
                    val nextNum = maxNum + 1
                    customerItem.value = customerItem.value.copy(kode = "$prefix${nextNum.toString().padStart(4, '0')}")
                } catch (e: Exception) {
                    println("Error getting auto code: ${e.message}")
                } finally {
                    isProcessing.value = false
                }
            }
        }
    }

    // The session user id, kode and nama are checked in that order. The first failure awaits its
    // warning snackbar and returns before isProcessing is set. A new customer gets a random UUID
    // id and registered set to now. An edit keeps both. Every save stamps updated with now and
    // userId with the session user, and turns a null nonPoint or saldoAwal into 0.
    val saveCustomer: suspend () -> Unit = remember(sessionManager, customerRepo, scope, loadData) {
        suspend save@{
            try {
                val currentUserId = sessionManager.userId
                if (currentUserId.isNullOrEmpty()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid")
                    return@save
                }
                if (customerItem.value.kode.isBlank()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                    return@save
                }
                if (customerItem.value.nama.isBlank()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Nama tidak boleh kosong")
                    return@save
                }

                isProcessing.value = true
                val currentDateTime = DateTimeUtils.getCurrentDateTimeString()
                val itemToSave =
                    customerItem.value.copy(
                        id = if (isEdit.value) customerItem.value.id else UUID.randomUUID().toString(),
                        // Empty NPWP is stored as the zero placeholder number
                        npwp = if (customerItem.value.npwp.isNullOrBlank()) "00.000.000.0-000.000" else customerItem.value.npwp,
                        nonPoint = customerItem.value.nonPoint ?: 0,
                        saldoAwal = customerItem.value.saldoAwal ?: 0.0,
                        registered = if (isEdit.value) customerItem.value.registered else currentDateTime,
                        updated = currentDateTime,
                        userId = currentUserId,
                    )
                // The record is written through the repository first. Only then is uploadUnsynced
                // handed to scope.launchMasterUpload.
                customerRepo.saveCustomer(itemToSave)
                scope.launchMasterUpload(customerRepo::uploadUnsynced)
                toastLevel.value = ToastLevel.Success
                // Captured before isEdit is reset below, so the launched snackbar still picks the
                // "updated" or "added" text of this save.
                val wasEdit = isEdit.value
                // Launched separately because showSnackbar suspends until the message is
                // dismissed. Awaiting it here would hold back the form reset and the reload.
                scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Customer diperbarui" else "Customer baru ditambahkan") }
                isEdit.value = false
                // The form returns to a blank new entry, and the reload lets the saved record
                // appear in the list. Kode is refocused only when AppState reports a hardware
                // keyboard.
                customerItem.value =
                    CustomerModel(
                        "",
                        "",
                        "",
                    )
                loadData()
                if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                scope.launch {
                    delay(3000)
                }
            } catch (e: Exception) {
                // This error snackbar is awaited, so the finally below clears isProcessing only
                // after the message is dismissed.
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            } finally {
                isProcessing.value = false
            }
        }
    }

    // Does nothing unless isEdit is true, so only a customer loaded with its id can be deleted. It
    // deletes by customerItem's id, then resets the form and reloads the list just as a save does.
    // The error snackbar here is launched rather than awaited.
    val deleteCustomer = remember(customerRepo, scope, loadData) {
        suspend {
            if (isEdit.value) {
                try {
                    isProcessing.value = true
                    customerRepo.deleteCustomer(customerItem.value.id)
                    toastLevel.value = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("Customer dihapus") }
                    isEdit.value = false
                    customerItem.value =
                        CustomerModel(
                            "",
                            "",
                            "",
                        )
                    loadData()
                    if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                    scope.launch {
                        delay(3000)
                    }
                } catch (e: Exception) {
                    toastLevel.value = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
                } finally {
                    isProcessing.value = false
                }
            }
        }
    }

    // Runs only for a new entry with a non-blank kode. It matches the exact, case-sensitive kode
    // against the cached listCustomer, so a customer stored since the last loadData is not found.
    // On a match the whole stored record replaces the form and editing begins. No remember keys
    // are needed because every state is read through .value at call time.
    val checkExisting =
        remember {
            suspend {
                if (!isEdit.value) {
                    if (customerItem.value.kode.isNotBlank()) {
                        val existing = listCustomer.value.find { it.kode == customerItem.value.kode }
                        if (existing != null) {
                            customerItem.value = existing
                            isEdit.value = true
                        }
                    }
                }
            }
        }

    // Runs once when the screen enters composition: the first load, then focus on Kode when a
    // hardware keyboard is present.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // With skipPartiallyExpanded the sheet opens fully. It is composed only while showListDialog
    // is true, and dismissing it clears that flag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (showListDialog.value) {
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showListDialog.value = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
            maxHeightFraction = 0.9f,
        ) {
            // The sheet gets the same state objects as the form, so a row picked there fills the
            // form directly.
            customerListSheetContent(showListDialog, isWideScreen, searchText, filteredCustomer, customerItem, isEdit, this)
        }
    }

    // The key handler consumes only a key-down of Escape or Back. It receives keys while focus is
    // inside this column, and every other key passes on.
    Column(
        modifier = (if (isWideScreen.value && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .onKeyEvent { if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) { onBack(); true } else false },
        verticalArrangement = if (showList) Arrangement.Top else Arrangement.Center,
        horizontalAlignment = if (showList) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        if (showList) {
            CommonTopAppBar(title = "Data Customer", subtitle = "Kelola data pelanggan", onBack = onBack)
        }

        CommonSurfaceCard(modifier = (if (isWideScreen.value && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize())) {
            customerCardContent(
                showList,
                isWideScreen,
                snackbarHostState,
                focusNama,
                focusAlamat,
                focusSaldoAwal,
                focusNPWP,
                scope,
                saveCustomer,
                deleteCustomer,
                isEdit,
                focusKode,
                getAutoCode,
                checkExisting,
                customerItem,
                showListDialog,
                showScanner,
                focusRegion,
                focusTelepon,
                focusEmail,
                onBack,
                isProcessing,
                searchText,
                filteredCustomer,
                toastLevel,
            )
        }

        // Scanned codes go through onScannedCode, which also closes the dialog.
        if (showScanner.value) {
            ScannerDialog(
                onDismiss = { showScanner.value = false },
                onScan = { code -> onScannedCode(scope, customerItem, checkExisting, focusNama, showScanner, code) },
            )
        }
    }
}

/**
 * All steps run in one coroutine. The scanned code becomes kode, then checkExisting loads a
 * matching customer. A 100 ms pause comes before focusing nama, a focus failure is swallowed, and
 * the scanner closes last. The code is stored as scanned, without the uppercasing the Kode field
 * applies to typed text.
 */
private fun onScannedCode(scope: kotlinx.coroutines.CoroutineScope, customerItem: MutableState<CustomerModel>, checkExisting: suspend () -> Unit, focusNama: FocusRequester, showScanner: MutableState<Boolean>, code: String) {
    scope.launch {
        customerItem.value = customerItem.value.copy(kode = code)
        checkExisting()
        delay(100)
        try {
            focusNama.requestFocus()
        } catch (e: Exception) { }
        showScanner.value = false
    }
}

// Small helpers that read and write the Compose state values used by the customer screen.

// ==================================================================================================
// SECTION: CustomerScreen
// ==================================================================================================

private fun getMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value
/**
 * Each accessor only reads or writes .value. A read made during composition therefore subscribes
 * the caller to changes, exactly as a direct .value read would.
 */
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) { menuExpanded.value = value }
private fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
private fun getToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun setToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }
private fun getListCustomer(listCustomer: MutableState<List<CustomerModel>>): List<CustomerModel> = listCustomer.value
private fun setListCustomer(listCustomer: MutableState<List<CustomerModel>>, list: List<CustomerModel>) { listCustomer.value = list }
private fun getFilteredCustomer(filteredCustomer: MutableState<List<CustomerModel>>): List<CustomerModel> = filteredCustomer.value
private fun setFilteredCustomer(filteredCustomer: MutableState<List<CustomerModel>>, list: List<CustomerModel>) { filteredCustomer.value = list }
private fun getSearchText(searchText: MutableState<String>): String = searchText.value
private fun setSearchText(searchText: MutableState<String>, s: String) { searchText.value = s }
private fun getCustomerItem(customerItem: MutableState<CustomerModel>): CustomerModel = customerItem.value
private fun setCustomerItem(customerItem: MutableState<CustomerModel>, model: CustomerModel) { customerItem.value = model }
private fun getIsEdit(isEdit: MutableState<Boolean>): Boolean = isEdit.value
private fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun getShowListDialog(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value
private fun setShowListDialog(showListDialog: MutableState<Boolean>, value: Boolean) { showListDialog.value = value }
private fun getShowScanner(showScanner: MutableState<Boolean>): Boolean = showScanner.value
private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean) { showScanner.value = value }
private fun getIsProcessing(isProcessing: MutableState<Boolean>): Boolean = isProcessing.value
private fun setIsProcessing(isProcessing: MutableState<Boolean>, value: Boolean) { isProcessing.value = value }

// Customer list: title with search field, column header row, divider and the scrollable list.
@Composable
private fun CustomerListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // The search row, header, divider and rows stack from the top. The caller's modifier sets the
    // size: the full sheet, or the 55% column beside the form.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Daftar Customer",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Typing only writes searchText. The filtering itself happens in CustomerScreen's
            // LaunchedEffect, so rows update once that effect has run.
            CommonCompactOutlinedInput(
                value = searchText.value,
                onValueChange =  { newValue ->
                    searchText.value = newValue
                },
                label = "Cari",
                modifier = Modifier.width(
                    if (isWideScreen.value) 200.dp else 150.dp
                ),
                placeholder = "Kode atau nama...",
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null)
                }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        //Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // These weights (1, 2, 0.7, 1.2, 0.8 and 0.7) and the 48 dp action column must match
            // the ones in CustomerListItem, or the columns drift apart.
            Text("Kode",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Nama",
                modifier = Modifier.weight(2f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Tipe",
                modifier = Modifier.weight(0.7f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Telepon",
                modifier = Modifier.weight(1.2f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Saldo",
                modifier = Modifier.weight(0.8f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall)
            Text("Point",
                modifier = Modifier.weight(.7f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall)
            Text("Aksi",
                modifier = Modifier.width(48.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        // Rows are keyed by customer id, so two customers sharing an id make the LazyColumn throw.
        // Picking a row loads it into the form, enters edit mode and closes the sheet flag.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(filteredCustomer.value, key = {it.id}) { customer ->
                CustomerListItem(
                    customer = customer,
                    onEditClick = {
                        customerItem.value = it
                        isEdit.value = true
                        showListDialog.value = false
                    },
                    isWideScreen = isWideScreen.value
                )
            }
        }
    }
}

// ===== CONTENT COMPONENT =====
@Composable
internal fun customerListSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    commonResponsiveSheet: ColumnScope
) {
    // The close-button header depends on CommonUiDimens.isWideScreen(), not on the isWideScreen
    // state passed in. On a narrow screen the sheet opens straight onto the list section.
    Column(
        modifier = Modifier.Companion.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Companion.Start
    ) {
        // Header with a close button is only shown on wide screens
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Companion.CenterVertically
            ) {
                Text("Daftar Customer", style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = { showListDialog.value = false }) {
                    Icon(Icons.Default.Close, contentDescription = "Tutup")
                }
            }
            Spacer(Modifier.Companion.height(16.dp))
        }
        // The list section fills the rest of the sheet.
        CustomerListSection(
            isWideScreen, searchText, filteredCustomer, customerItem, isEdit, showListDialog,
            modifier = Modifier.Companion.fillMaxSize()
        )
    }
}

/**
 * The field proper-cases every change to nama. Next runs the same kode check as the Kode field,
 * then requests focus on this field's own requester.
 */
@Composable
internal fun customerNameField(
    customerItem: MutableState<CustomerModel>,
    namaFocusRequester: FocusRequester,
    scope: CoroutineScope,
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit
) {
    // ===== KOMPONEN DASAR =====
    CommonCRUDOutlineTextField(
        value = customerItem.value.nama,
        onValueChange = { name ->
            customerItem.value = customerItem.value.copy(
                nama = name.toProperCase()
            )
        },
        label = "Nama",
        keyboardOptions = KeyboardOptions.Companion.Default.copy(imeAction = ImeAction.Companion.Next),
        keyboardActions = KeyboardActions(onNext = {
            scope.launch {
                checkCustomerCode(getAutoCode, checkExisting, namaFocusRequester, customerItem)
            }
        }),
        focusRequester = namaFocusRequester
    )
}

/**
 * Applies a copy transform to the current model and writes the result back. Every field edit thus
 * replaces the whole CustomerModel, and everything reading customerItem recomposes.
 */
private fun updateCustomerField(customerItem: MutableState<CustomerModel>, change: CustomerModel.() -> CustomerModel) { setCustomerItem(customerItem, getCustomerItem(customerItem).change()) }

/**
 * The expanded flag is remembered here, so each icon has its own menu state. The menu is anchored
 * to this box at the field's trailing edge.
 */
@Composable
private fun CustomerMenuBox(customerItem: MutableState<CustomerModel>) {
    val menuExpanded = remember { mutableStateOf(false) }
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { setMenuExpanded(menuExpanded, true) }) { Icon(Icons.Default.ArrowDropDown, contentDescription = "Tipe Harga") }
        DropdownMenu(expanded = getMenuExpanded(menuExpanded), onDismissRequest = { setMenuExpanded(menuExpanded, false) }) {
            CustomerMenuItems(customerItem, menuExpanded)
        }
    }
}

/**
 * Input "1500000" becomes 1500000.0. Clearing the field gives 0.0, which the Saldo Awal field then
 * shows as empty.
 */
private fun onPriceChanged(customerItem: MutableState<CustomerModel>, newText: String) {
    // Thousands separators are stripped before parsing; unparsable input becomes 0.0
    updateCustomerField(customerItem) { copy(saldoAwal = newText.replace(".", "").toDoubleOrNull() ?: 0.0) }
}

private fun focusNpwpOnNext(focusNpwp: FocusRequester, nextKeyboard: KeyboardActionScope) { focusNpwp.requestFocus() }

/**
 * Sets nama only. The caller proper-cases the text before passing it in.
 */
private fun onCustomerInputChanged(customerItem: MutableState<CustomerModel>, newText: String) {
    updateCustomerField(customerItem) { copy(nama = newText) }
}

/**
 * Launches the save so the IME action returns at once. Its outcome appears as a snackbar.
 */
private fun onSaveDone(scope: CoroutineScope, saveCustomer: suspend () -> Unit, doneKeyboard: KeyboardActionScope) {
    scope.launch { saveCustomer() }
}

/**
 * The switch maps on to 1 and off to 0. The switch shows on only for nonPoint == 1, so any other
 * stored value shows off.
 */
private fun onTaxChanged(customerItem: MutableState<CustomerModel>, isTax: Boolean) {
    updateCustomerField(customerItem) { copy(nonPoint = if (isTax) 1 else 0) }
}

/**
 * Used by BATAL. With the list shown it only clears the form to a blank new entry and refocuses
 * Kode when a hardware keyboard is present. Without the list it calls onBack and leaves the form
 * as it is.
 */
private fun handleBack(showList: Boolean, focusKode: FocusRequester, onBack: () -> Unit, isEdit: MutableState<Boolean>, customerItem: MutableState<CustomerModel>) {
    if (showList) {
        setIsEdit(isEdit, false); setCustomerItem(customerItem, CustomerModel("", "", ""))
        if (AppState.isHardwareKeyboardAvailable()) { focusKode.requestFocus() }
    }
    else {
        onBack()
    }
}

/**
 * The level is read when the snackbar draws, so it is whatever the latest message path set.
 */
@Composable
private fun CustomerSnackbar(toastLevel: MutableState<ToastLevel>, data: SnackbarData) { CustomToastSnackbar(data, getToastLevel(toastLevel)) }

// Kartu satu pelanggan di daftar pelanggan
@Composable
private fun DesktopCustomerCard(customer: CustomerModel, onClick: () -> Unit) {
    // Nama takes one line and alamat at most two. The telepon, kode and alamat lines appear only
    // when those values are non-empty.
    Card(modifier = Modifier.fillMaxWidth(), onClick = onClick, shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(customer.nama, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
            if (customer.telepon.isNotEmpty()) Text("ðŸ“ž ${customer.telepon}", fontSize = 11.sp, color = Color.Gray, maxLines = 1)
            if (customer.kode.isNotEmpty()) Text("ðŸ·ï¸ ${customer.kode}", fontSize = 11.sp, color = Color(0xFF1976D2), maxLines = 1)
            if (customer.alamat.isNotEmpty()) Text(customer.alamat, fontSize = 10.sp, color = Color.Gray, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// Isi barcode hasil scan ke pelanggan, jalankan pengecekan data lalu tutup scanner
@Suppress("DuplicatedCode")
private fun handleBarcodeScanned(
    scope: CoroutineScope,
    customerItem: MutableState<CustomerModel>,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>,
    code: String
) {
    // Kode is set and the scanner closed at once. checkExisting and the focus move run later in
    // the launched coroutine, unlike onScannedCode, which closes the scanner last.
    customerItem.value = customerItem.value.copy(kode = code)
    scope.launch {
        checkExisting()
        delay(100)
        try {
            focusNama.requestFocus()
        } catch (_: Exception) {
        }
    }
    showScanner.value = false
}

// Perubahan teks pencarian pelanggan
private fun onSearchTextChange(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

// Isi daftar pelanggan, dengan satu baris keterangan bila hasil pencarian kosong
private fun LazyListScope.customerListContent(
    filteredCustomer: MutableState<List<CustomerModel>>,
    isWideScreen: State<Boolean>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>
) {
    // Rows have no key, so positions identify them. A tap loads the customer and enters edit mode,
    // but closes the sheet flag only on a narrow screen.
    items(filteredCustomer.value) { customer ->
        DesktopCustomerCard(customer) {
            customerItem.value = customer
            isEdit.value = true
            if (!isWideScreen.value) showListDialog.value = false
        }
    }
    // On an empty result this single message row is the list's only item.
    if (filteredCustomer.value.isEmpty()) {
        item {
            Text("Data tidak ditemukan", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(12.dp))
        }
    }
}

/**
 * Only an empty kode gets an auto code, and any other kode goes to the lookup. Spaces alone
 * therefore reach checkExisting, which ignores blank codes. For example, "" with stored C0012
 * gives C0013, while an existing "C0005" loads that customer. Focus moves even when getAutoCode
 * skipped because isProcessing was set.
 */
private suspend fun checkCustomerCode(
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    customerItem: MutableState<CustomerModel>
) {
    if (customerItem.value.kode.isEmpty()) getAutoCode()
    else checkExisting()
    focusNama.requestFocus()
}

/**
 * Suspends until saveCustomer returns, including any snackbar that save awaits.
 */
internal suspend fun saveCustomerOnSimpanClick(saveCustomer: suspend () -> Unit) {
    saveCustomer()
}

internal suspend fun unusedSaveCustomerAction(saveCustomer: suspend () -> Unit) {
    saveCustomer()
}

/**
 * Suspends until deleteCustomer returns. The delete does nothing unless the form is in edit mode.
 */
internal suspend fun deleteCustomerAction(deleteCustomer: suspend () -> Unit) {
    deleteCustomer()
}

/**
 * Form and, on a wide screen with [showList], the customer list beside it (45/55); the snackbars of
 * the screen show at the bottom. Kode's Next gets an automatic code for an empty kode, or loads the
 * customer with that kode; F5 there opens the list.
 */
@Composable
private fun customerCardContent(
    showList: Boolean,
    isWideScreen: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    focusNama: FocusRequester,
    focusAlamat: FocusRequester,
    focusSaldoAwal: FocusRequester,
    focusNPWP: FocusRequester,
    scope: CoroutineScope,
    saveCustomer: suspend () -> Unit,
    deleteCustomer: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    focusKode: FocusRequester,
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit,
    customerItem: MutableState<CustomerModel>,
    showListDialog: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    focusRegion: FocusRequester,
    focusTelepon: FocusRequester,
    focusEmail: FocusRequester,
    onBack: () -> Unit,
    isProcessing: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    toastLevel: MutableState<ToastLevel>,
) {
    // The model is read once per composition, and every field below shows this snapshot.
    val customer = getCustomerItem(customerItem)
    // A Box lets the SnackbarHost overlay the bottom of the form and list.
    Box(modifier = if (getIsWideScreen(isWideScreen) && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize()) {
        Row(modifier = Modifier.padding(16.dp)) {
            // The form takes 45% next to the list on a wide screen with showList, and all the
            // width otherwise. It fills the height with the list, wraps its content without it,
            // and scrolls either way.
            Column(
                modifier = Modifier.weight(if (getIsWideScreen(isWideScreen) && showList) 0.45f else 1f)
                    .then(if (showList) Modifier.fillMaxHeight() else Modifier.wrapContentHeight())
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = if (getIsEdit(isEdit)) "Edit Customer" else "Tambah Customer Baru",
                    modifier = Modifier.padding(bottom = 16.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typed kode is uppercased on every change. The field is disabled while
                    // editing, so a stored customer's kode cannot be changed here.
                    CommonCompactOutlinedInput(
                        value = customer.kode,
                        onValueChange = { updateCustomerField(customerItem) { copy(kode = it.uppercase()) } },
                        label = "Kode",
                        modifier = Modifier.weight(1f).focusRequester(focusKode).onKeyEvent { handleF5ShowList(it, showListDialog) },
                        enabled = !getIsEdit(isEdit),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { scope.launch { checkCustomerCode(getAutoCode, checkExisting, focusNama, customerItem) } }),
                        trailingIcon = {
                            Row {
                                IconButton(onClick = { setShowScanner(showScanner, true) }) { Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan") }
                                // The list button appears only when the list is not already beside
                                // the form.
                                if (!getIsWideScreen(isWideScreen) || !showList) {
                                    IconButton(onClick = { setShowListDialog(showListDialog, true) }) { Icon(Icons.Default.Search, contentDescription = "Daftar Customer") }
                                }
                            }
                        },
                    )
                    // AUTO fills kode and then moves focus to nama. It is disabled in edit mode
                    // like the Kode field.
                    CommonCompactButton(
                        text = "AUTO",
                        onClick = { scope.launch { getAutoCode(); focusNama.requestFocus() } },
                        modifier = Modifier.padding(top = 8.dp),
                        icon = Icons.Default.Tag,
                        enabled = !getIsEdit(isEdit),
                    )
                }
                Spacer(Modifier.height(8.dp))
                CommonCompactOutlinedInput(
                    value = customer.nama,
                    onValueChange = { onCustomerInputChanged(customerItem, it.toProperCase()) },
                    label = "Nama Customer",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusAlamat.requestFocus() }),
                )
                Spacer(Modifier.height(8.dp))
                CommonCompactOutlinedInput(
                    value = customer.alamat,
                    onValueChange = { updateCustomerField(customerItem) { copy(alamat = it) } },
                    label = "Alamat",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusAlamat),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusRegion.requestFocus() }),
                )
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactOutlinedInput(
                        value = customer.region.orEmpty(),
                        onValueChange = { updateCustomerField(customerItem) { copy(region = it) } },
                        label = "Region",
                        modifier = Modifier.weight(1f).focusRequester(focusRegion),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusTelepon.requestFocus() }),
                    )
                    CommonCompactOutlinedInput(
                        value = customer.telepon,
                        onValueChange = { updateCustomerField(customerItem) { copy(telepon = it) } },
                        label = "Telepon",
                        modifier = Modifier.weight(1f).focusRequester(focusTelepon),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusEmail.requestFocus() }),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactOutlinedInput(
                        value = customer.email.orEmpty(),
                        onValueChange = { updateCustomerField(customerItem) { copy(email = it) } },
                        label = "Email",
                        modifier = Modifier.weight(1f).focusRequester(focusEmail),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusSaldoAwal.requestFocus() }),
                    )
                    // Read-only, so tipeHarga changes only through the dropdown. The placeholder
                    // shows while the value is null or empty.
                    CommonCompactOutlinedInput(
                        value = customer.tipeHarga.orEmpty(),
                        onValueChange = {},
                        label = "Tipe Harga",
                        modifier = Modifier.weight(1f),
                        placeholder = "STANDARD",
                        readOnly = true,
                        trailingIcon = { CustomerMenuBox(customerItem) },
                    )
                }
                Spacer(Modifier.height(8.dp))
                // A null or 0.0 saldoAwal shows as empty, and any other value is truncated to a
                // whole number. For example, 1500000.0 shows as "1500000", which the
                // transformation displays with separators, and 12.75 shows as "12".
                CommonCompactOutlinedInput(
                    value = customer.saldoAwal?.takeIf { it != 0.0 }?.toLong()?.toString().orEmpty(),
                    onValueChange = { onPriceChanged(customerItem, it) },
                    label = "Saldo Awal",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusSaldoAwal),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNpwpOnNext(focusNPWP, this) }),
                    visualTransformation = ThousandSeparatorTransformation(),
                    textAlign = TextAlign.End,
                )
                Spacer(Modifier.height(8.dp))
                CommonCompactOutlinedInput(
                    value = customer.npwp.orEmpty(),
                    onValueChange = { updateCustomerField(customerItem) { copy(npwp = it) } },
                    label = "NPWP",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNPWP),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSaveDone(scope, saveCustomer, this) }),
                )
                Spacer(Modifier.height(8.dp))
                CommonCompactSwitch(checked = customer.nonPoint == 1, onCheckedChange = { onTaxChanged(customerItem, it) }, text = "Non Point")
                Spacer(Modifier.height(24.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label and icon follow isEdit, and the loading indicator follows
                    // isProcessing.
                    CommonCompactButton(
                        text = if (getIsEdit(isEdit)) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveCustomerOnSimpanClick(saveCustomer) } },
                        modifier = Modifier.weight(1f),
                        icon = if (getIsEdit(isEdit)) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = getIsProcessing(isProcessing),
                    )
                    // BATAL is disabled while a save, delete or auto code is running.
                    CommonCompactButton(
                        text = "BATAL",
                        onClick = { handleBack(showList, focusKode, onBack, isEdit, customerItem) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !getIsProcessing(isProcessing),
                        containerColor = MaterialTheme.colorScheme.error,
                    )
                }
                // HAPUS is offered only in edit mode, matching deleteCustomer's own check.
                if (getIsEdit(isEdit)) {
                    Spacer(Modifier.height(8.dp))
                    CommonCompactButton(
                        text = "HAPUS",
                        onClick = { scope.launch { deleteCustomerAction(deleteCustomer) } },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = getIsProcessing(isProcessing),
                        containerColor = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The list is placed beside the form only on a wide screen with showList. Elsewhere it
            // is reached through the search icon and the sheet.
            if (getIsWideScreen(isWideScreen) && showList) {
                Spacer(Modifier.width(32.dp))
                CustomerListSection(
                    isWideScreen, searchText, filteredCustomer, customerItem, isEdit, showListDialog,
                    modifier = Modifier.weight(0.55f).fillMaxHeight(),
                )
            }
        }
        // Snackbars from the validation, save and delete paths all appear here, coloured by
        // toastLevel.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
            CustomerSnackbar(toastLevel, data)
        }
    }
}

/** One row of the customer list, in the columns of [CustomerListSection]'s header. */
@Composable
private fun CustomerListItem(customer: CustomerModel, onEditClick: (CustomerModel) -> Unit, isWideScreen: Boolean) {
    // Narrow screens use the smaller labelSmall style.
    val textStyle = if (isWideScreen) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelSmall
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onEditClick(customer) }.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(customer.kode, modifier = Modifier.weight(1f), style = textStyle)
        Text(customer.nama, modifier = Modifier.weight(2f), style = textStyle, maxLines = 1)
        Text(customer.tipeHarga.orEmpty(), modifier = Modifier.weight(0.7f), style = textStyle)
        Text(customer.telepon, modifier = Modifier.weight(1.2f), style = textStyle)
        // The row shows saldo and point, while the form edits saldoAwal. A null point shows as 0.
        Text(formatCurrency(customer.saldo), modifier = Modifier.weight(0.8f), style = textStyle, textAlign = TextAlign.End)
        Text(formatCurrency(customer.point ?: 0.0), modifier = Modifier.weight(.7f), style = textStyle, textAlign = TextAlign.End)
        Box(modifier = Modifier.width(48.dp), contentAlignment = Alignment.Center) {
            // The edit icon and a tap anywhere on the row both call onEditClick with this
            // customer.
            IconButton(onClick = { onEditClick(customer) }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Edit, contentDescription = "Ubah ${customer.kode}", modifier = Modifier.size(20.dp))
            }
        }
    }
    // A divider follows each row.
    CommonDivider()
}

/** The price types a customer buys at; a pick sets tipeHarga and closes the menu. */
@Composable
private fun CustomerMenuItems(customerItem: MutableState<CustomerModel>, menuExpanded: MutableState<Boolean>) {
    // The stored tipeHarga is the label string exactly as shown.
    listOf("STANDARD", "GROSIR", "SPECIAL").forEach { tipe ->
        DropdownMenuItem(
            text = { Text(tipe) },
            onClick = {
                updateCustomerField(customerItem) { copy(tipeHarga = tipe) }
                setMenuExpanded(menuExpanded, false)
            },
        )
    }
}
