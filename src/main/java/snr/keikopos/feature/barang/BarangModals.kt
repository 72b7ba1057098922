/*
 * Provides the pop-ups used on the item form: a category picker, a search sheet, a multi-price
 * editor, price and tax calculators, and a plan-limit notice. Each composable draws nothing unless
 * `visible` is true, and then passes `show = true` to the shared sheet, so the caller's flag alone
 * controls whether the pop-up appears. Only the category picker creates its own sheet state; the
 * others take a `SheetState` from the caller, who keeps it across showings. None of them hides
 * itself: closing always goes back through the caller's callbacks.
 */
package snr.keikopos.feature.barang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.master.BarangMultiPriceScreen
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.JenisModel

@Composable
fun BarangAddJenisModal(
    visible: Boolean,
    onClose: () -> Unit,
    onResult: (JenisModel) -> Unit
) {
    // Returning before `remember` means a hidden picker keeps no sheet state, so each new showing
    // starts with fresh state.
    if (!visible) return
    // Opens the sheet fully expanded instead of stopping at a partial height.
    val modalSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonManagedModalBottomSheet(show = true, onDismiss = onClose, sheetState = modalSheetState) {
        // Caps the picker at 85% of the height the sheet allows, so the list leaves room above it.
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            // A chosen category goes straight to `onResult` and the sheet stays open, so the
            // caller must also clear `visible` if it should close.
            JenisScreen(onBack = onClose, onResultSelection = onResult)
        }
    }
}

@Composable
fun BarangSearchSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    content: @Composable () -> Unit
) {
    if (!visible) return
    // The 8 dp padding wraps whatever the caller supplies, and the caller's sheet state is used as
    // is.
    CommonManagedModalBottomSheet(show = true, onDismiss = onDismiss, sheetState = sheetState) {
        Box(modifier = Modifier.padding(8.dp)) {
            content()
        }
    }
}

@Composable
fun BarangMultiPriceDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    barangKode: String,
    hargaJualDasar: Double,
    onClose: () -> Unit
) {
    if (!visible) return
    CommonResponsiveSheet(show = true, onDismiss = onClose, sheetState = sheetState, isWideScreen = isWideScreen, widthFraction = 0.6f) {
        // The base selling price is the multi-price screen's starting price for a new unit.
        BarangMultiPriceScreen(barangKode = barangKode, hargaJualDasar = hargaJualDasar, onBack = onClose)
    }
}

@Composable
fun BarangCalcHargaDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onClose: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    if (!visible) return
    // Uses a narrower width fraction (0.4) than the multi-price editor (0.6), because the
    // calculator needs less room.
    CommonResponsiveSheet(show = true, onDismiss = onClose, sheetState = sheetState, isWideScreen = isWideScreen, widthFraction = 0.4f) {
        // The calculator's two result values are passed on unchanged, and `onConfirm` does not
        // close the dialog.
        CalculatorHargaScreen(onDismiss = onClose, onResult = onConfirm)
    }
}

@Composable
fun BarangCalcPPNDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onClose: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    if (!visible) return
    CommonResponsiveSheet(show = true, onDismiss = onClose, sheetState = sheetState, isWideScreen = isWideScreen, widthFraction = 0.4f) {
        CalculatorPPNScreen(onDismiss = onClose, onResult = onConfirm)
    }
}

@Composable
fun BarangUpgradeDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    message: String,
    onUpgrade: () -> Unit,
    onClose: () -> Unit
) {
    if (!visible) return
    // Uses half the width on wide screens and 90% on narrow ones, e.g. 0.9 on a phone.
    val screenFraction = if (isWideScreen) 0.5f else 0.9f
    CommonResponsiveSheet(show = true, onDismiss = onClose, sheetState = sheetState, isWideScreen = isWideScreen, widthFraction = screenFraction) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Batas Paket Tercapai", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Upgrading does not close the dialog, so the caller handles both navigation and
                // hiding it.
                Button(onClick = onUpgrade) { Text("Upgrade") }
                Spacer(modifier = Modifier.width(8.dp))
                OutlinedButton(onClick = onClose) { Text("Tutup") }
            }
        }
    }
}
