/*
 * Purchase-return screen: it collects the view model's state, user note and return ledger, then
 * shows either a loading state or the initialized content. One-shot effects from the view model
 * become Android actions: sounds, notifications, toasts, clipboard copies, sharing, receipt
 * printing and back navigation. A barcode that arrives through pendingBarcode, or that the
 * fullscreen scanner overlay detects, is set on the view model and scanned right away. While a
 * user note is non-null, a dialog previews it and offers copy, share, print and dismiss.
 */
package snr.keikopos.feature.transaksi.returbeli

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.buildAnnotatedString
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard

@Composable
fun ReturBeliScreen(
    onNavigateBack: () -> Unit,
    onNavigateToScanner: (String) -> Unit,
    onBarcodeResult: (String?) -> Unit = {},
    pendingBarcode: String? = null,
    viewModel: ReturBeliViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    val note by viewModel.userNoteText.collectAsState()
    val returLedger by viewModel.returLedger.collectAsState()
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // The flag is recomputed only when the configuration object changes. A width of 600dp counts
    // as wide and 599dp does not; the same flag drives both the content layout and the note
    // preview body.
    val isWideScreen by
        remember(configuration) {
            derivedStateOf {
                configuration.screenWidthDp >= 600
            }
        }
    // Remembered without keys, so every effect this screen handles plays through the same helper
    // instance across recompositions.
    val audioHelper = remember { returBeliAudioHelper() }
    val suggestions by viewModel.suggestions.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The cast yields null when the context is not an Activity, and the share handler receives
    // that nullable value unchanged.
    val activity = (context as? Activity)
    val clipboardManager = androidx.compose.ui.platform.LocalClipboardManager.current
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()

    // Barcode Focus
    val barcodeFocus = remember { FocusRequester() }

    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }

    FixedAppBackHandler()

    setupDefaultNotificationChannel(context)

    // Fullscreen scanner overlay
    var showScanner by remember { mutableStateOf(false) }

    // Keyed on pendingBarcode, so it reruns only when the value changes. Null or empty values are
    // ignored. After the scan, onBarcodeResult(null) tells the caller the barcode was consumed. If
    // the caller then sets the value to null, the effect reruns but the null check makes that run
    // do nothing.
    LaunchedEffect(pendingBarcode) {
        if (!pendingBarcode.isNullOrEmpty()) {
            viewModel.setBarcode(pendingBarcode)
            viewModel.performScan()
            onBarcodeResult(null)
        }
    }

    // Each effect is handed to handleReturBeliEffect together with lambdas bound to this
    // composition's context, clipboard and view model, so the handler itself never touches Android
    // APIs.
    ObserveAsEvents(
        events = viewModel.effects,
    ) { effect ->
        handleReturBeliEffect(
            effect = effect,
            audioHelper = audioHelper,
            showNotification = { id, title, message -> showNotification(context, id, title, message) },
            showToast = { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
            navigateBack = onNavigateBack,
            copyReceipt = { note ->
                clipboardManager.setText(buildAnnotatedString { append(note) })
            },
            shareText = { text, title ->
                com.kei.keikoposmobile.core.utils.shareText(context, text, title)
            },
            printTransaction = { note ->
                com.kei.keikoposmobile.core.printer.ReceiptPrinterManager.printReceipt(context, note)
                    .onSuccess { onNavigateBack() }
                    .onFailure {
                        // On failure the screen stays open and shows the exception message, or
                        // "Gagal Mencetak" if the message is null. Only a successful print
                        // navigates back.
                        android.widget.Toast.makeText(context, it.message ?: "Gagal Mencetak", android.widget.Toast.LENGTH_SHORT).show()
                    }
            },
            markHistoryShared = { channel ->
                viewModel.markAsSharedWithHistory()
                viewModel.markShareChannelInHistory(channel)
            },
            logShareFailure = { message, throwable ->
                android.util.Log.e("ReturBeli", message, throwable)
            }
        )
    }

    // reloadInitialData is forwarded as a lambda, so the view model decides what reloading means
    // when a scan-purchase event asks for it.
    ListenToScanPurchaseEvents(viewModel, isScanReturBeliActive = true, reloadInitialData = { viewModel.reloadInitialData() })

    // While loading, the main content is not composed at all. The dialog and overlays below are
    // still evaluated.
    if (state.isLoading) {
        ReturBeliLoadingState(modifier = Modifier.fillMaxSize())
    } else {
        ReturBeliInitializedContent(
            state = state,
            isWideScreen = isWideScreen,
            viewModel = viewModel,
            suggestions = suggestions
        )
    }

    // Register hybrid scan callback for gun scanner (native + InputDevice)
    ReturBeliHybridScanEffect(viewModel = viewModel, isScanReturBeliActive = true)

    // Note Preview Dialog
    if (note != null) {
        // This scroll state is remembered inside the note branch. It is discarded when the note
        // becomes null, so the next preview starts scrolled to the beginning.
        val notePreviewHorizontalScrollState = rememberScrollState()
        // Dismissing from outside the dialog clears the note and hides it, the same as the dismiss
        // action. Print only hides the dialog and passes the note to processUserNote without
        // clearing it first.
        AlertDialog(
            onDismissRequest = { 
                viewModel.clearUserNote()
                viewModel.setUserNoteDialogShowing(false) 
            },
            containerColor = MaterialTheme.colorScheme.surface,
            title = { ReturBeliNotePreviewHeader() },
            text = {
                ReturBeliNotePreviewBody(
                    note = note,
                    horizontalScrollState = notePreviewHorizontalScrollState,
                    isWideScreen = isWideScreen
                )
            },
            confirmButton = {
                ReturBeliNotePreviewActions(
                    onCopyClick = {
                        copyNoteToClipboard(
                            note = note,
                            clipboardManager = clipboardManager,
                            coroutineScope = coroutineScope,
                            viewModel = viewModel
                        )
                    },
                    onShareClickAction = {
                        handleReturBeliNoteShare(
                            note = note,
                            viewModel = viewModel,
                            context = context,
                            activity = activity,
                            returLedger = returLedger
                        )
                    },
                    onPrintClick = {
                        viewModel.setUserNoteDialogShowing(false)
                        viewModel.processUserNote(note)
                    },
                    onDismiss = {
                        viewModel.clearUserNote()
                        viewModel.setUserNoteDialogShowing(false)
                    }
                )
            }
        )
    }

    // Receives the full state and is composed after the dialog, so it is drawn above the content.
    ReturBeliNoteProcessingOverlay(state = state)

    // A detected barcode follows the same set-then-scan order as pendingBarcode, and then the
    // overlay closes.
    ReturBeliScannerOverlay(
        showScanner = showScanner,
        onDismiss = { showScanner = false },
        onBarcodeDetected = { barcode ->
            viewModel.setBarcode(barcode)
            viewModel.performScan()
            showScanner = false
        }
    )

}
