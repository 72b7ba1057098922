package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState

/**
 * Sales-return screen: wires up state, focus handling, effects and dialogs.
 */
@Composable
fun ReturJualScreen(
    onBack: () -> Unit
) {
    val db = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is rebuilt only when the repository changes; a new session manager alone does
    // not recreate it.
    val viewModel = remember(db) { ReturJualViewModel(db, sessionManager) }
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()

    // === BACK HANDLER ===
    snr.keikopos.util.BackHandler(enabled = true) {
        if (state.showList) {
            // 1. Jika lagi di History -> Balik ke Input
            viewModel.toggleView()
        } else {
            // 2. Jika lagi di Input -> Keluar Halaman
            onBack()
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // FOCUS MANAGEMENT
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }
    var showScanner by remember { mutableStateOf(false) }

    // Reruns only when the target value changes. Fields take focus only when a hardware keyboard
    // is present.
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            ReturJualState.FocusTarget.Barcode -> if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            ReturJualState.FocusTarget.Qty -> if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            ReturJualState.FocusTarget.Harga -> if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            ReturJualState.FocusTarget.Satuan -> if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            else -> {}
        }
        // Clears the target only after a real one was handled, so a later request for the same
        // field changes the key again.
        if (state.focusRequesterTarget != ReturJualState.FocusTarget.None && state.focusRequesterTarget != null) viewModel.resetFocus()
    }

    // Returning true consumes the key. F5 and Insert are consumed even when they do nothing in the
    // current view.
    val onKeyEvent: (KeyEvent) -> Boolean = { keyEvent ->
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                // Mirrors the back handler: leave the history first, then the screen.
                Key.Escape -> {
                    if (state.showList) {
                        viewModel.toggleView()
                    } else {
                        onBack()
                    }
                    true
                }
                Key.F5 -> {
                    if (!state.showList) viewModel.openFindBarang()
                    true
                }
                Key.Insert -> {
                    if (state.showList) viewModel.toggleView()
                    else viewModel.newTransaction()
                    true
                }
                else -> false
            }
        } else false
    }

    // showSnackbar suspends until the snackbar is dismissed, so the toast is consumed only
    // afterwards. A new message cancels this run before it is consumed.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Focus moves 300 ms after the view switches. Toggling again within that time cancels the
    // pending request.
    LaunchedEffect(state.showList) {
        if (state.showList) {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        } else {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        }
    }

    // On narrow screens the history opens as a sheet over the input Scaffold, not in its place.
    if (!isWideScreen && state.showList) {
        ReturJualHistoryMobileSheet(state, viewModel, { viewModel.toggleView() })
    }

    Scaffold(
        topBar = { TopBarContent(state, viewModel, onBack) },
        snackbarHost = { SnackbarContent(snackbarHostState, state) },
        containerColor = Color.Transparent,
        content = { padding ->
            ScreenContent(
                mainFocus, onKeyEvent, state, viewModel, scope, isWideScreen,
                barcodeFocus, qtyFocus, hargaFocus, satuanFocus, { showScanner = it }, padding
            )
        }
    )

    FindBarangModal(
        isOpen = state.showFindBarangModal,
        selectedLokasi = state.selectedLokasi,
        onDismiss = { viewModel.closeFindBarang() },
        onSelect = { barang -> selectBarang(viewModel, barang) }
    )

    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    if (showScanner) {
        ScannerDialog(
            onDismiss = { showScanner = false },
            onScan = { code -> scanResult(viewModel, showScanner = { showScanner = it }, code = code) }
        )
    }
}
