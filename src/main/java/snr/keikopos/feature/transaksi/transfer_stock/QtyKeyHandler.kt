/*
 * Handles key presses on the quantity field: Enter or the keypad Enter confirms the quantity
 * through the view model, and Escape runs the back callback.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class QtyKeyHandler(
    private val viewModel: TransferStockViewModel,
    private val onBack: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so releasing the key doesn't fire again; false passes unhandled
        // keys on.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> { viewModel.onQtyEnter(); true }
            Key.Escape -> { onBack(); true }
            else -> false
        }
    }
}
