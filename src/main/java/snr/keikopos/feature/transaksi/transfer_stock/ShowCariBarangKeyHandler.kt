/*
 * Handles key presses on the item-code input: Enter or the keypad Enter adds an item from the
 * typed code, and F5 sets the shared flag that shows the item search.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ShowCariBarangKeyHandler(
    private val viewModel: TransferStockViewModel,
    private val showCariBarangState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are ignored, and any other key returns false so that other
        // handlers still receive it.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> { viewModel.addFromKodeInput(); true }
            Key.F5 -> { showCariBarangState.value = true; true }
            else -> false
        }
    }
}
