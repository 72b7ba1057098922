/*
 * Offers barcode label printing after a transaction through a long snackbar, and opens the barcode
 * dialog through shared state when the user taps its action.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal class BarcodePromptAction(
    private val snackbarHostState: SnackbarHostState,
    private val showBarcodeDialog: MutableState<Boolean>
) {
    suspend fun show() {
        val result = snackbarHostState.showSnackbar(
            message = "Transaksi berhasil! Cetak barcode label?",
            actionLabel = "CETAK",
            duration = SnackbarDuration.Long
        )

        // A dismissal or timeout leaves the dialog flag unchanged.
        if (result == SnackbarResult.ActionPerformed) {
            showBarcodeDialog.value = true
        }
    }
}
