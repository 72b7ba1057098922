/*
 * On a key-down of Enter or numpad Enter, asks the view model to set Satuan as its focus target;
 * other events return false.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> focus Satuan. */
internal class PembelianLandscapeEnterFocusSatuan(
    private val viewModel: PembelianViewModel,
) : (KeyEvent) -> Boolean {

    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            (value.key == Key.Enter || value.key == Key.NumPadEnter)
        ) {
            // No FocusRequester is held; the change goes through the view model's focus target.
            viewModel.updateFocusTarget(PembelianState.FocusTarget.Satuan)
            true
        } else false
}
