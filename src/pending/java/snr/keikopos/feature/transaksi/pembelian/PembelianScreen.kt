/*
 * Draws the purchase screen on a Hilt-provided view model that takes most actions as
 * `PembelianEvent`s through `onEvent`. `state.showList` switches between a history view and the
 * transaction form. The width check picks a two-column tablet layout or a single column.
 * Calculator results go back to the view model as events: narrow screens show mobile popups as
 * overlays, wide screens show desktop popups inside the form row. The bottom bar, shown only in
 * the form, holds adding an item, the payment sheet, the print group and save.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.tools.scanner.BarcodeScannerDialog
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.ToastLevel

@ExperimentalMaterial3Api
@RequiresApi(Build.VERSION_CODES.O)
@Composable
fun PembelianScreen(
    onBack: () -> Unit = {},
    onRiwayatClick: () -> Unit = {}, // Diabaikan; riwayat memakai toggle internal
    onPrintClick: (Int) -> Unit = {},
    viewModel: PembelianViewModel = hiltViewModel()
) {
    // Used only to read the screen width in dp for the layout choice.
    val context = LocalContext.current
    val state = viewModel.state

    // --- STATE UNTUK HP ---
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }
    var showPaymentSheet by remember { mutableStateOf(false) }

    // State untuk Scanner & Focus
    var showScanner by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Text held for the desktop calculators: `mainHargaJual` feeds the harga calculator and
    // `mainHargaSpecial` feeds the PPN calculator. `mainHargaGrosir` is not passed anywhere below.
    var mainHargaJual by remember { mutableStateOf("") }
    var mainHargaSpecial by remember { mutableStateOf("") }
    var mainHargaGrosir by remember { mutableStateOf("") }

    // Handed to the header, the table and the payment sheet. Dismissing the mobile harga
    // calculator moves focus to `discFocus`.
    val discFocus = FocusRequester()
    val bayarFocus = FocusRequester()
    val nonTunaiFocus = FocusRequester()
    val jatuhTempoFocus = FocusRequester()

    // Responsive check
    val isWideScreen by produceState(initialValue = false) {
        // With no keys, the producer runs once when this enters composition, and the value starts
        // as false until then. A width of 600 dp or more counts as wide.
        value = context.resources.configuration.screenWidthDp >= 600
    }

    if (showScanner) {
        // The dialog is closed before the scanned code is sent as an event.
        BarcodeScannerDialog(onBarcodeScanned = { barcode ->
            showScanner = false
            viewModel.onEvent(PembelianEvent.OnBarcodeScanned(barcode))
        }, onDismiss = { showScanner = false })
    }

    // --- OVERLAYS (DIALOGS & SHEETS) ---

    if (showCalcHarga && !isWideScreen) {
        // Only on narrow screens; wide screens use the desktop calculator inside the form row.
        MobilePopupCalculator(
            onDismiss = {
                showCalcHarga = false
                discFocus.requestFocus()
            },
            onCalcJumlah = { result ->
                viewModel.onEvent(PembelianEvent.OnBeliDetExkBsjChange(result))
                showCalcHarga = false
            },
            initialValue = "0.00",
            title = "Jumlah HP",
            isWideScreen = isWideScreen
        )
    }

    if (showCalcPPN && !isWideScreen) {
        // Like the harga calculator, but the result goes to the PPN amount event, and dismissing
        // does not move focus.
        MobilePopupCalculator(
            onDismiss = { showCalcPPN = false },
            onCalcJumlah = { result ->
                viewModel.onEvent(PembelianEvent.OnBeliHeadPpnNomChange(result))
                showCalcPPN = false
            },
            initialValue = "0.00",
            title = "Hitung PPN",
            isWideScreen = isWideScreen
        )
    }

    if (showPaymentSheet) {
        // Opened from the Payment text button, which appears only while the detail list has items.
        CommonManagedModalBottomSheet(show = true, onDismiss = { showPaymentSheet = false }) {
            PembelianMobilePaymentSheet(state = state, viewModel = viewModel, discFocus = discFocus, bayarFocus = bayarFocus, nonTunaiFocus = nonTunaiFocus, jatuhTempoFocus = jatuhTempoFocus)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Judul berubah sesuai status tampilan
                        val title = if (state.showList) "Riwayat Pembelian" else "Transaksi Pembelian"
                        // The transaction number line is shown only in the form, not in history.
                        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

                        if (!state.showList) {
                            Text(state.beliHead.noTrx ?: "", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        // LOGIKA BACK: Jika di tampilan Riwayat, kembali ke Transaksi. Jika di Transaksi, kembali ke Menu.
                        if (state.showList) {
                            viewModel.toggleView()
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    // LOGIKA TOMBOL KANAN
                    if (state.showList) {
                        // --- TAMPILAN SAAT DI RIWAYAT ---
                        // Tombol "Baru" (Plus) - Kembali ke Transaksi Mode Baru
                        IconButton(onClick = {
                            viewModel.toggleView() // Ganti tampilan
                            viewModel.onEvent(PembelianEvent.OnReloadTime)
                        }) {
                            // Leaves history for the form and sends `OnReloadTime` as well.
                            Icon(Icons.Default.Add, contentDescription = "Baru", tint = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        // --- TAMPILAN SAAT DI TRANSAKSI ---
                        // Tombol "History" - Ganti ke Riwayat

                        IconButton(onClick = { viewModel.toggleView() }) {
                            Icon(Icons.Default.History, contentDescription = "Riwayat")
                        }
                        // In the form, Refresh sends `OnReloadTime` without changing the view, and
                        // Reset sends `OnResetAll`.
                        IconButton(onClick = { viewModel.onEvent(PembelianEvent.OnReloadTime) }) {
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                        }
                        IconButton(onClick = { viewModel.onEvent(PembelianEvent.OnResetAll) }) {
                            Icon(Icons.Default.Remove, contentDescription = "Reset")
                        }
                    }
                }
            )
        },
        bottomBar = {
            // Sembunyikan BottomBar di tampilan Riwayat
            if (!state.showList) {
                Surface(shadowElevation = 16.dp, color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp).navigationBarsPadding(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // BAGIAN KIRI (LIST ITEM)
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            Button(
                                onClick = { viewModel.openAddBarangDialog() },
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                colors = ButtonDefaults.filledTonalButtonColors()
                            ) {
                                Icon(Icons.Default.Add, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Tambah Item", style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                            }

                            Spacer(Modifier.weight(1f))

                            // The Payment button appears only once the detail list has at least
                            // one line.
                            if (state.beliDetList.isNotEmpty()) {
                                TextButton(
                                    onClick = { showPaymentSheet = true },
                                    modifier = Modifier.padding(start = 4.dp)
                                ) {
                                    Text("Payment", style = MaterialTheme.typography.bodyMedium)
                                    Spacer(Modifier.width(4.dp))
                                    Icon(Icons.Default.Payment, null, Modifier.size(16.dp))
                                }
                            }
                        }

                        // BAGIAN KANAN (SIMPAN + PRINT)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The print group shows only while `canClose` is false. It prints by
                            // the chosen id and opens settings from its action.
                            if (!state.canClose) {
                                SnrPrintButtonGroup(isEnabled = true, onItemClick = { _, id, _, _, _ ->
                                    viewModel.printBukaTransaksi(id)
                                }, onActionClick = {
                                    viewModel.openSettings()
                                })
                            }

                            // Save is enabled only when nothing is loading and `canSave` is true.
                            // While loading, a spinner replaces the label.
                            Button(
                                onClick = { viewModel.onEvent(PembelianEvent.OnSimpanClick) },
                                enabled = !state.isLoading && state.canSave,
                                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
                            ) {
                                if (state.isLoading) {
                                    CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                                } else {
                                    Text("Simpan")
                                }
                            }
                        }
                    }
                }
            }
        }
    ) { paddingValues ->

        // KONTEN UTAMA (SWITCH ANTARA TRANSAKSI & RIWAYAT)
        if (state.showList) {
            // --- TAMPILKAN LIST RIWAYAT ---
            Box(modifier = Modifier.padding(paddingValues)) {
                // The history list gets the view model only, and the bottom bar is hidden in this
                // mode.
                HistoryContent(viewModel)
            }

        } else {
            // --- TAMPILKAN FORM TRANSAKSI (SEPERTI BIASA) ---
            Row(modifier = Modifier.padding(paddingValues).fillMaxSize()) {

                // KIRI (HEADER UNTUK TABLET)
                if (isWideScreen) {
                    // On wide screens the header takes the left 40% column and the form the
                    // remaining 60%. On narrow screens the header sits above the table in one
                    // full-width column.
                    Box(modifier = Modifier.weight(0.4f).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceContainer).padding(16.dp)) {
                        HeaderPembelian(state = state, viewModel = viewModel, focusRequester = discFocus, logisticFocus = jatuhTempoFocus)
                    }
                }

                // KANAN (CONTENT TRANSAKSI)
                Column(
                    modifier = Modifier.weight(if (isWideScreen) 0.6f else 1f).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceContainerLow).padding(16.dp)
                ) {
                    if (!isWideScreen) {
                        HeaderPembelian(state = state, viewModel = viewModel, focusRequester = discFocus, logisticFocus = jatuhTempoFocus)
                        Spacer(Modifier.height(12.dp))
                    }

                    // The table opens the desktop calculator on a wide screen and the mobile
                    // popup on a narrow screen.
                    DetailPembelianTable(
                        state = state,
                        viewModel = viewModel,
                        onExkBsjClick = { showCalcHarga = true },
                        onPpnClick = { showCalcPPN = true },
                        onPaymentFocusRequested = { discFocus.requestFocus() },
                        onScannerClick = { showScanner = true },

                        )
                }

                // Calculator Desktop
                if (showCalcHarga && isWideScreen) DesktopPopupCalculator({ showCalcHarga = false }, { viewModel.onEvent(
                    PembelianEvent.OnBeliDetExkBsjChange(it)
                ); showCalcHarga = false }, { viewModel.onEvent(
                    PembelianEvent.OnBeliDetExkBsjChange(it)
                ) }, mainHargaJual, "Hitung Harga Jual", { mainHargaJual = it }, true)
                // Both desktop calculators receive the same kinds of arguments by position: a
                // close callback, a result callback that sends the event and closes, a callback
                // that sends the event without closing, the current text, a title, a text setter
                // and true.
                if (showCalcPPN && isWideScreen) DesktopPopupCalculator({ showCalcPPN = false }, { viewModel.onEvent(
                    PembelianEvent.OnBeliHeadPpnNomChange(it)
                ); showCalcPPN = false }, { viewModel.onEvent(
                    PembelianEvent.OnBeliHeadPpnNomChange(it)
                ) }, mainHargaSpecial, "Hitung PPN", { mainHargaSpecial = it }, true)
            }
        }
    }
}
