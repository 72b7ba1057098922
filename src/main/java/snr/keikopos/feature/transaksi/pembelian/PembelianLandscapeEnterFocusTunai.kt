/*
 * Sets Tunai as the view model's focus target when Enter or numpad Enter goes down, returning
 * false for every other key event.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> focus Tunai. */
internal class PembelianLandscapeEnterFocusTunai(
    private val viewModel: PembelianViewModel,
) : (KeyEvent) -> Boolean {

    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            (value.key == Key.Enter || value.key == Key.NumPadEnter)
        ) {
            viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
            // True consumes only the key-down; the following key-up is reported as unhandled.
            true
        } else false
}
