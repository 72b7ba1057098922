/*
 * Lays out a screen with a top bar, a collapsible card holding a read-only transaction number and
 * a customer dropdown, and a code field with a scan button, all fed by one ReturJualViewModel. The
 * view model's state flow drives every displayed value. User actions are forwarded back to the
 * view model. Only the scanner's visibility is held locally in this composable, while the
 * item-selection dialog is shown whenever the view model's state sets its flag.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.feature.tools.scanner.BarcodeScannerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown

@Composable
fun ReturJualScreen(onBack: () -> Unit) {

    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model is reused across recompositions.
    val viewModel: ReturJualViewModel = viewModel()
    // Each new emitted state triggers recomposition of everything below that reads it.
    val state by viewModel.state.collectAsState()
    // remember keeps this across recompositions but not across configuration changes, so an open
    // scanner closes on rotation.
    var showScanner by remember { mutableStateOf(false) }

    Column {
        ReturJualTopBar(onBack = onBack)
        ReturJualInfoSection(state = state, viewModel = viewModel)
        ReturJualInputSection(
            state = state,
            viewModel = viewModel,
            onScanClick = { showScanner = true }
        )
    }

    // Only a selection callback is passed, so this dialog has no dismiss path wired here and stays
    // until the view model clears the flag.
    if (state.showBarangDialog) {
        BarangSelectionDialog(
            listBarang = state.listBarang,
            onBarangSelected = { barang -> viewModel.onBarangSelected(barang) }
        )
    }

    // Inside the scan callback, the code is written to the input before checkBarang runs, so the
    // check sees the scanned value rather than the previous input.
    if (showScanner) {
        // A successful scan or closing the scanner resets this flag.
        BarcodeScannerDialog(
            onBarcodeScanned = { barcode ->
                viewModel.onKodeInputChange(barcode)
                viewModel.checkBarang()
                showScanner = false
            },
            onDismiss = { showScanner = false }
        )
    }
}

@Composable
fun ReturJualInfoSection(state: ReturJualState, viewModel: ReturJualViewModel) {
    // The boolean supplied by onExpandedChange is ignored, and the view model flips its own flag
    // instead.
    ExpandableCard(
        expanded = state.isCustomerInfoExpanded,
        onExpandedChange = { viewModel.toggleCustomerInfo() }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The no-op change handler together with readOnly keeps the transaction number fixed
            // to what the view model holds.
            CommonCompactOutlinedInput(
                state.returHead.noTrx,
                {},
                "No. Transaksi",
                Modifier.fillMaxWidth(),
                readOnly = true
            )
            CommonExposedDropdown(
                // "000" is used as the customer code when none is set
                state.returHead.customer ?: "000",
                "Customer",
                state.listCustomer.map { it.kode },
                viewModel::onCustomerSelected,
                Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
fun ReturJualInputSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onScanClick: () -> Unit
) {
    // Every keystroke updates the view model. The lookup runs only on the keyboard Done action or
    // after a scan.
    OutlinedTextField(
        value = state.kodeInput,
        onValueChange = { viewModel.onKodeInputChange(it) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = onScanClick) {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
            }
        },
        keyboardActions = KeyboardActions(onDone = { viewModel.checkBarang() })
    )
}
