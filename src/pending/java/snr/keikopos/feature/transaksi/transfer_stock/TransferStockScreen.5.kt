/*
 * Builds a stock-transfer entry screen in Compose, where a ViewModel injected by Koin supplies one
 * state flow that drives every panel and each button or dialog hands the user's action back to
 * that ViewModel instead of changing data itself. The top bar stacks the selected-item preview,
 * the location and note metadata card, a table header and the qty, add and search row. The body
 * lists the cart through CartSection, and the bottom bar shows totals with Reset and Save. Dialog
 * flags and the qty text are local remembered state, while delete confirmation is driven by flags
 * in the ViewModel state. One-off effects arrive on a separate effect flow and become snackbars or
 * a back navigation.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatThousandSeparator

/**
 * Takes only the back callback. All data and actions go through the injected ViewModel, so this
 * composable reads state and forwards events without keeping any transfer data of its own.
 */
@Composable
fun TransferStockScreen(
    onBack: () -> Unit
) {
    // koinViewModel resolves the ViewModel for the current ViewModelStoreOwner, so the same
    // instance and its state survive recomposition and configuration changes while the screen
    // stays on the back stack.
    val viewModel: TransferStockViewModel = koinViewModel()
    // The host state is remembered so queued snackbars persist across recompositions, and the
    // coroutine scope below is needed because showSnackbar is a suspend call that cannot run from
    // a plain callback.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen on every new state emission. Because `state` is a
    // delegated local, lambdas that read it, such as the Save handler, see the current value when
    // they run, not the value from when they were created.
    val state by viewModel.state.collectAsState()
    // These flags use remember, not rememberSaveable, so a configuration change closes any open
    // sheet or dialog, collapses the FAB menu and resets the qty text to "1", while the ViewModel
    // state is kept.
    val showScanner = remember { mutableStateOf(false) }
    val showCariBarang = remember { mutableStateOf(false) }
    val showSaveConfirm = remember { mutableStateOf(false) }
    val showPrintDialog = remember { mutableStateOf(false) }
    val fabExpanded = remember { mutableStateOf(false) }

    // State untuk input qty manual
    var qtyInput by remember { mutableStateOf("1") }

    // The FAB tint follows the system theme only, black in dark mode and white otherwise,
    // independent of the FAB container color.
    val fabForegroundColor = if (isSystemInDarkTheme()) Color.Black else Color.White

    // Collect one-time effects (navigation/events)
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector starts once when the screen enters composition and runs
        // until it leaves. Each toast is launched in its own coroutine because showSnackbar
        // suspends until the snackbar is gone, and awaiting it here would hold back later effects
        // such as ToBack.
        viewModel.effect.collect { effect ->
            when (effect) {
                // Toast dipindah ke snackbar
                is Feedback.Toast -> scope.launch { snackbarHostState.showSnackbar(effect.message) }
                is Navigation.ToBack -> onBack()
            }
        }
    }

    // Show delete confirmation dialog
    if (state.showConfirmDelete && state.deleteTargetIndex >= 0) {
        // Shown only while the ViewModel has a pending delete with a non-negative index.
        // Confirming deletes that row; dismissing cancels the pending state.
        AlertDialogCustom(
            title = "Konfirmasi",
            description = "Apakah anda yakin ingin menghapus barang?",
            confirmText = "Ya",
            dismissText = "Tidak",
            onConfirm = { viewModel.executeDelete() },
            onDismiss = { viewModel.cancelDelete() })

    }

    // Show save dialog
    if (showSaveConfirm.value) {
        // The dialog flag is cleared before saveData is called, so the dialog closes whatever the
        // save result is. Dismissing only hides it and leaves the cart untouched.
        AlertDialogCustom(
            title = "Simpan Transaksi",
            description = "Yakin akan disimpan?",
            confirmText = "Ya",
            dismissText = "Tidak",
            onConfirm = {
                showSaveConfirm.value = false
                viewModel.saveData()
            },
            onDismiss = {
                showSaveConfirm.value = false
            })
    }

    // Show print dialog
    if (showPrintDialog.value) {
        // Confirming hides the dialog first and then asks the ViewModel to print. Declining just
        // hides it, with no call to the ViewModel.
        AlertDialogCustom(
            title = "Print Transaksi",
            description = "Print transaksi sekarang?",
            confirmText = "Ya",
            dismissText = "Tidak",
            onConfirm = {
                showPrintDialog.value = false
                viewModel.onCetakTransaksi()
            },
            onDismiss = {
                showPrintDialog.value = false
            })
    }

    if (state.showToast) {
        LaunchedEffect(state.showToast) {
            kotlinx.coroutines.delay(3000)
        }
    }

    // Each snackbar is drawn by CustomToastSnackbar with the toastLevel read from state at render
    // time, so the level shown comes from the latest state rather than from the message itself.
    Scaffold(snackbarHost = {
        SnackbarHost(snackbarHostState) { data ->
            CustomToastSnackbar(data, state.toastLevel)
        }
    }, containerColor = Color(0xFFF3F3F3), floatingActionButton = {
        // Expandable FAB menu in bottom-right corner
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 70.dp), contentAlignment = Alignment.BottomEnd
        ) {
            // The secondary buttons expand from and shrink toward the bottom, so they grow upward
            // out of the main FAB. Each one collapses the menu before calling the ViewModel, so
            // the menu is already closed when the location action starts.
            AnimatedVisibility(
                visible = fabExpanded.value, enter = fadeIn() + expandVertically(expandFrom = Alignment.Bottom), exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Bottom)
            ) {
                // End alignment lines the extended buttons up with the right edge of the main FAB.
                // Destination sits above source, so source is nearest the FAB.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Lokasi Tujuan Button
                    ExtendedFloatingActionButton(
                        onClick = {
                            fabExpanded.value = false
                            viewModel.onLokasiTujuanClick()
                        },
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        expanded = true,
                        icon = { Icon(Icons.Default.Build, contentDescription = null) },
                        text = {
                            Text("Lokasi Tujuan")
                        })

                    // Lokasi Asal Button
                    ExtendedFloatingActionButton(
                        onClick = {
                            fabExpanded.value = false
                            viewModel.onLokasiAsalClick()
                        },
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        expanded = true,
                        icon = { Icon(Icons.Default.Place, contentDescription = null) },
                        text = {
                            Text("Lokasi Asal")
                        })
                }
            }

            // Main FAB - toggles the menu
            FloatingActionButton(
                onClick = { fabExpanded.value = !fabExpanded.value }) {
                // Icon and description swap with the menu flag: Close with "Tutup" while open, Add
                // with "Lokasi" while closed.
                Icon(
                    if (fabExpanded.value) Icons.Default.Close else Icons.Default.Add,
                    contentDescription = if (fabExpanded.value) "Tutup" else "Lokasi",
                    tint = fabForegroundColor
                )
            }
        }
    }, topBar = {
        Column {
            // The top bar gets no arguments. In this screen onBack is called only from the ToBack
            // effect. The preview card below appears only while selectedBarang is non-null, with a
            // missing name shown as empty and a missing price or stock shown as 0.0.
            CustomTopBar()

            // Barang aktif preview
            state.selectedBarang?.let { barang ->
                BarangActivePreviewCard(
                    namaBarang = barang.namaBarang.orEmpty(),
                    hargaJual = barang.hargaJual ?: 0.0,
                    stock = barang.stock ?: 0.0)
            }

            // Metadata Card
            MetadataCard(state = state, onAsalClick = { viewModel.onLokasiAsalClick() }, onTujuanClick = { viewModel.onLokasiTujuanClick() }, onKeteranganChange = { viewModel.onKeteranganChange(it) })

            // Header tabel
            ElevatedCard(
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFFFF)), modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(8.dp)
                ) {
                    // These weights, 0.3, 1, 1.8 and 0.5, mirror the text cells in CartSection
                    // rows so the header columns line up with the cart columns. Changing one side
                    // means changing the other.
                    Row(
                        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("#", modifier = Modifier.weight(0.3f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                        Text("Kode", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        Text("Nama Barang", modifier = Modifier.weight(1.8f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        Text("Qty", modifier = Modifier.weight(0.5f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Input qty/barang
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth().background(color = Color.White)
                    .padding(8.dp),
            ) {
                // Non-digits are stripped, so decimals and signs can never be entered. Example:
                // typing "1a2" leaves "12" and sends 12.0. Clearing the field leaves "" on screen
                // but sends 1.0. The field is disabled until an item is selected, but its text
                // keeps the last value.
                OutlinedTextField(
                    value = qtyInput,
                    onValueChange = { new ->
                        // Only allow digits
                        qtyInput = new.filter { it.isDigit() }
                        // Update ViewModel picking qty (defaults to 1 when empty)
                        val qty = qtyInput.toDoubleOrNull() ?: 1.0
                        viewModel.onPickingQtyChange(qty)
                    },
                    enabled = state.selectedBarang != null, // Disable if no barang selected
                    label = { Text("Qty") },
                    modifier = Modifier.weight(0.7f),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                    ),
                    singleLine = true)

                Box(
                    modifier = Modifier.weight(1.3f)
                ) {
                    // The add call relies on the ViewModel's own checks. Only the text is reset to
                    // "1" here, and onPickingQtyChange is not called, so this handler leaves the
                    // ViewModel's picking qty as the add left it.
                    Button(
                        onClick = {
                            // Panggil addSelectedBarangToCart yang sudah ada validasi
                            viewModel.addSelectedBarangToCart()
                            // Reset qty input ke 1
                            qtyInput = "1"
                        },
                        enabled = state.selectedBarang != null, // Enable hanya jika barang dipilih
                        modifier = Modifier.fillMaxWidth()) {
                        Text("Tambah")
                    }
                }

                // Search is enabled only when no item is pending and a source location is set, so
                // items are picked and added one at a time. scanBarang runs before the sheet
                // opens, and the sheet receives lokasiAsal to scope the search.
                Button(
                    onClick = {
                        viewModel.scanBarang()
                        showCariBarang.value = true
                    },
                    modifier = Modifier.weight(0.7f),
                    enabled = state.selectedBarang == null && state.lokasiAsal.isNotEmpty()) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    Text("Cari Barang")
                }
            }
        }
    }, content = { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(paddingValues)
        ) {
            // An empty cart shows a placeholder card. Otherwise the list shows, and a row's delete
            // button calls confirmDelete with its index. The delete dialog above appears once the
            // ViewModel state carries showConfirmDelete and a non-negative deleteTargetIndex.
            if (state.cartItems.isEmpty()) {
                // Empty state
                Card(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            Icons.Default.Build, contentDescription = null, modifier = Modifier.size(80.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            "Loading Data Barang",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else {
                // List data
                CartSection(state = state, onDelete = { viewModel.confirmDelete(it) })
            }

            // On a scan, the barcode is passed to the ViewModel first and then the flag is
            // cleared, which removes the modal. Dismissing only clears the flag.
            if (showScanner.value) {
                BarcodeCameraModal(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    title = "Barcode Scanner",
                    onDismiss = {
                        showScanner.value = false
                    }, onBarcodeScanned = { barcode ->

                    // Stop scanner saat barcode terdeteksi
                    viewModel.onScannerResult(barcode)
                    showScanner.value = false // stop scanning
                })
            }

            if (showCariBarang.value) {
                // show is always true because visibility is controlled by the surrounding if. The
                // sheet's own dismiss and CariBarang's dismiss both clear the same flag, and a
                // selection forwards the model to the ViewModel before closing.
                CommonResponsiveSheet(
                    show = true,
                    onDismiss = {
                        showCariBarang.value = false
                    }) {
                    CariBarang(
                        lokasiAsal = state.lokasiAsal,
                        onDismiss = {
                            showCariBarang.value = false
                        },
                        onSelect = { barangModel ->
                            viewModel.onBarangSelectedFromModal(barangModel)
                            showCariBarang.value = false
                        })
                }
            }
        }
    }, bottomBar = {
        // Bottom section with correct layout
        Card(
            colors = CardDefaults.cardColors(Color.White),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 16.dp)
            ) {
                // Row 1: Total Qty and Total Item - Side by Side
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 0.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Totals are read straight from state, not computed here. totalItem is
                    // converted to Double so it can use the same thousand-separator formatter as
                    // totalQty.
                    Column(
                        Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Total Qty", style = MaterialTheme.typography.bodySmall)
                        Text(state.totalQty.formatThousandSeparator())
                    }
                    Column(
                        Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Total Item", style = MaterialTheme.typography.bodySmall)
                        Text(state.totalItem.toDouble().formatThousandSeparator())
                    }
                }

                // Row 2: Action Buttons - Reset and Simpan
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(
                        Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Reset goes straight to the ViewModel with no confirmation dialog, unlike
                        // save and delete.
                        Button(modifier = Modifier.fillMaxWidth().padding(4.dp), onClick = { viewModel.resetTransaksi() }) {
                            Text(
                                text = "Reset", style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Column(
                        Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The button is enabled whenever the cart has rows, but a click opens the
                        // save dialog only when selectedLokasi and selectedLokasiTS are both
                        // non-empty. Otherwise the click changes nothing in this handler. These
                        // are different fields from the lokasiAsal that gates searching.
                        Button(
                            modifier = Modifier.fillMaxWidth().padding(4.dp), onClick = {
                                if (state.selectedLokasi.isNotEmpty() && state.selectedLokasiTS.isNotEmpty()) {
                                    showSaveConfirm.value = true
                                }
                            }, enabled = state.cartItems.isNotEmpty()
                        ) {
                            Text("Simpan")
                        }
                    }
                }
            }
        }
    })


}

/**
 * Renders the cart rows by position. Each row's delete button reports its list index, which is the
 * value the screen's confirmDelete receives.
 */
@Composable
private fun CartSection(
    state: TransferStockState,
    onDelete: (Int) -> Unit
) {
    // Items are addressed by index without stable keys, so after a delete every later row moves up
    // one and takes the position, and any per-position composition state, of the row before it.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 7.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Cart items
        items(state.cartItems.size) { index ->
            val detail = state.cartItems[index]
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The visible number is the index plus one. Example: the first cart entry, index
                // 0, shows "1".
                Text((index + 1).toString(), modifier = Modifier.weight(0.3f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                // A null code or name shows as an empty cell, and a null qty shows as 0.0
                // formatted. Long names are cut to one line with an ellipsis so rows keep a fixed
                // height.
                Text(detail.kodeBarang ?: "", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Text(detail.namaBarang ?: "", modifier = Modifier.weight(1.8f), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                Text(
                    (detail.qty ?: 0.0).formatThousandSeparator(), modifier = Modifier.weight(0.5f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall
                )
                // The fixed 20dp size keeps the delete button from widening the row past the
                // header's columns, and it passes this row's index to onDelete.
                IconButton(
                    onClick = { onDelete(index) }, modifier = Modifier.size(20.dp)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Hapus")
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        }

        // Tampilkan pesan jika tidak ada barang
        if (state.cartItems.isEmpty()) {
            // When the cart has no rows, this single text item replaces the list content.
            item {
                Text(
                    text = "Tidak ada barang",
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp
                )
            }
        }
    }
}
