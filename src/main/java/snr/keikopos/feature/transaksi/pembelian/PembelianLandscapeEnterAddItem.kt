/*
 * Calls addItem on the view model when Enter or numpad Enter goes down, and reports every other
 * key event as unhandled.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> addItem. */
internal class PembelianLandscapeEnterAddItem(
    private val viewModel: PembelianViewModel,
) : (KeyEvent) -> Boolean {

    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            (value.key == Key.Enter || value.key == Key.NumPadEnter)
        ) {
            viewModel.addItem()
            // Returning true consumes the key-down; key-ups, including Enter's, return false
            // without calling addItem.
            true
        } else false
}
