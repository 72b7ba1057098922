package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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

@Composable
fun CustomerScreen(
    onBack: () -> Unit,
    showList: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val customerRepo = repositorySwitcher.customerRepository
    val listCustomer = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val filteredCustomer = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    // A model with empty fields stands for a new, unsaved customer. Save and delete reset the form
    // to this state.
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
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val isProcessing = remember { mutableStateOf(false) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusAlamat = remember { FocusRequester() }
    val focusRegion = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }
    val focusEmail = remember { FocusRequester() }
    val focusSaldoAwal = remember { FocusRequester() }
    val focusNPWP = remember { FocusRequester() }

    // On failure the error is only printed, and listCustomer keeps its previous value.
    val loadData = remember(customerRepo) {
        suspend {
            try {
                listCustomer.value = customerRepo.getCustomerList()
            } catch (e: Exception) {
                println("Error loading Customer: ${e.message}")
            }
        }
    }

    LaunchedEffect(searchText.value, listCustomer.value) {
        val search = searchText.value
        // A blank search shows every customer. Otherwise kode or nama must contain the text,
        // ignoring case. Both results are sorted by kode.
        filteredCustomer.value = if (search.isBlank()) listCustomer.value.sortedBy { it.kode } else listCustomer.value.filter { it.kode.contains(search, ignoreCase = true) || it.nama.contains(search, ignoreCase = true) }.sortedBy { it.kode }
    }

    val getAutoCode = remember(customerRepo) {
        suspend {
            // Skips the call while a save, delete or other code lookup is running, so two lookups
            // can never overlap.
            if (!isProcessing.value) {
                isProcessing.value = true
                try {
                    // Reads the repository rather than listCustomer, so codes saved since the last
                    // load are counted too.
                    val all = customerRepo.getCustomerList()
                    val prefix = "C"
                    // Next code is the highest numeric suffix after the prefix plus one, zero-padded
                    var maxNum = 0
                    all.forEach {
                        if (it.kode.startsWith(prefix)) {
                            // A suffix that is not a number counts as 0. For example, C0009, C0012
                            // and CX give C0013. padStart never cuts digits, so C9999 is followed
                            // by C10000.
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

    val saveCustomer = remember(sessionManager, customerRepo, scope, loadData) {
        suspend {
            try {
                val currentUserId = sessionManager.userId
                // Checks run in this order: session, then kode, then nama. Only the first failure
                // is shown, and nothing is saved.
                if (currentUserId.isNullOrEmpty()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid")
                    return@suspend
                }
                if (customerItem.value.kode.isBlank()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                    return@suspend
                }
                if (customerItem.value.nama.isBlank()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Nama tidak boleh kosong")
                    return@suspend
                }

                isProcessing.value = true
                val currentDateTime = DateTimeUtils.getCurrentDateTimeString()
                // When editing, the stored id and registered time are kept. A new record gets a
                // fresh UUID and registered equal to updated.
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
                customerRepo.saveCustomer(itemToSave)
                toastLevel.value = ToastLevel.Success
                // Launched separately because showSnackbar suspends until the message is
                // dismissed; the form reset and reload then run without waiting.
                scope.launch { snackbarHostState.showSnackbar(if (isEdit.value) "Customer diperbarui" else "Customer baru ditambahkan") }
                isEdit.value = false
                customerItem.value =
                    CustomerModel(
                        "",
                        "",
                        "",
                    )
                // Reloading refreshes filteredCustomer and the list that checkExisting searches,
                // so the saved code is found on the next entry.
                loadData()
                if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                scope.launch {
                    delay(3000)
                }
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                // This snackbar is awaited, so isProcessing stays true until the error message is
                // dismissed.
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            } finally {
                isProcessing.value = false
            }
        }
    }

    val deleteCustomer = remember(customerRepo, scope, loadData) {
        suspend {
            // Only an edited customer has a stored id to delete; in new-entry mode this does
            // nothing.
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

    // In new-entry mode, a code that exactly matches a loaded customer (case-sensitive) loads that
    // customer and switches to editing. It searches only the last loaded list.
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

    // Runs once when the screen is first shown. Kode gets focus only when a hardware keyboard is
    // present, so a soft keyboard is not forced open.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (showListDialog.value) {
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showListDialog.value = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
            maxHeightFraction = 0.9f,
        ) {
            customerSheetContent(showListDialog, isWideScreen, searchText, filteredCustomer, customerItem, isEdit)
        }
    }

    // Escape or Back on key-down closes the screen and consumes the event; other keys pass
    // through. On a wide screen without the list, the form fills only the width and is centred.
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

        if (showScanner.value) {
            ScannerDialog(
                onDismiss = { showScanner.value = false },
                onScan = { code -> onScannedCode(scope, customerItem, checkExisting, focusNama, showScanner, code) },
            )
        }
    }
}

/**
 * Called with a code from the scanner. It fills the code, runs checkExisting, then moves focus to
 * the name field and closes the scanner.
 */
private fun onScannedCode(scope: kotlinx.coroutines.CoroutineScope, customerItem: MutableState<CustomerModel>, checkExisting: suspend () -> Unit, focusNama: FocusRequester, showScanner: MutableState<Boolean>, code: String) {
    scope.launch {
        customerItem.value = customerItem.value.copy(kode = code)
        checkExisting()
        // Short wait before focusing the name field. requestFocus throws if the requester is not
        // attached to a field, and that exception is ignored.
        delay(100)
        try {
            focusNama.requestFocus()
        } catch (e: Exception) { }
        showScanner.value = false
    }
}
