/*
 * Handles key events for the price update modal: an Escape key-down closes the modal through the
 * view model and resets the shared initialized flag to false.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyHandler(
    private val viewModel: PembelianViewModel,
    private val initialized: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and other keys return false, leaving them to other handlers.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            viewModel.closePriceUpdateModal()
            initialized.value = false
            true
        } else {
            false
        }
    }
}
