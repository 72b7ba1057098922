package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.util.BackHandler

@Composable
fun ReturBeliScreen(
    onBack: () -> Unit
) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed only on repositorySwitcher, so a changed sessionManager alone does not create a new
    // view model.
    val viewModel = remember(repositorySwitcher) { ReturBeliViewModel(repositorySwitcher,sessionManager) }
    val state = viewModel.state
    val isWideScreen = AppState.isWideScreenState()

    // Back, like Escape, closes the list first and leaves the screen only from the form.
    BackHandler(enabled = true) { if (state.showList) viewModel.toggleView() else onBack() }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() } // For KeyEvent Dispatcher

    val showScanner = remember { mutableStateOf(false) }

    // --- FOCUS MANAGEMENT ---
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            // Fields are focused only when a hardware keyboard is present. Otherwise nothing is
            // focused, but the target is still cleared below.
            ReturBeliState.FocusTarget.Barcode -> if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            ReturBeliState.FocusTarget.Qty -> if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            ReturBeliState.FocusTarget.Harga -> if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            ReturBeliState.FocusTarget.Satuan -> if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            else -> {}
        }
        // The effect is keyed on the target, so clearing a handled target lets a later request for
        // the same field run it again. None and null are skipped because there is nothing to
        // clear.
        if (state.focusRequesterTarget != ReturBeliState.FocusTarget.None && state.focusRequesterTarget != null) viewModel.resetFocus()
    }

    // Returning true marks the key as handled. F5 is consumed even in list view, where it does
    // nothing.
    val onKeyEvent = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown) {
            when(event.key) {
                Key.F5 -> { if(!state.showList) viewModel.openFindBarang(); true }
                Key.Escape -> { if(state.showList) viewModel.toggleView() else onBack(); true }
                Key.Insert -> { if(state.showList) viewModel.toggleView() else viewModel.newTransaction(); true }
                else -> false
            }
        } else false
    }

    LaunchedEffect(state.toastMessage) {
        // showSnackbar suspends until the snackbar is dismissed, so the toast is consumed only
        // afterwards. If the message changes first, this run is cancelled and the old toast is
        // never consumed here.
        state.toastMessage?.let { snackbarHostState.showSnackbar(it); viewModel.consumeToast() }
    }

    // Focus the barcode field when the form is shown, the main container when the list is shown
    LaunchedEffect(state.showList) {
        if (!state.showList) {
            // The delay gives the newly shown view time to compose and attach its focus requester
            // before focus is requested.
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // Only narrow screens show the list as a sheet.
    if (!isWideScreen.value && state.showList) {
        ReturBeliHistoryMobileSheet(state, viewModel, onClose = { viewModel.toggleView() })
    }

    Scaffold(
        topBar = {
            ReturBeliTopBar(state, viewModel, onBack)
        },
        snackbarHost = {
            ReturBeliSnackbarHost(snackbarHostState,state)

        },
        containerColor = Color.Transparent
    ) { pv ->
        ReturBeliBody(mainFocus,onKeyEvent,state,viewModel,scope,isWideScreen,barcodeFocus,qtyFocus,hargaFocus,satuanFocus,showScanner,pv)
    }

    FindBarangModal(state.showFindBarangModal, state.selectedLokasi, { viewModel.closeFindBarang() }, { snr -> onBarangPicked(viewModel, snr) })

    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    if (showScanner.value) ScannerDialog({showScanner.value = false}, {code -> onScannerResult(viewModel, showScanner, code) })
}
