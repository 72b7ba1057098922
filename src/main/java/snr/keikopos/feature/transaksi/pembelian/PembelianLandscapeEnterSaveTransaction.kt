/*
 * Calls saveTransaction on the view model when Enter or numpad Enter goes down; any other key
 * event returns false and is not consumed.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> save transaction. */
internal class PembelianLandscapeEnterSaveTransaction(
    private val viewModel: PembelianViewModel,
) : (KeyEvent) -> Boolean {

    /**
     * Matching KeyDown alone means one press saves once, not again on release.
     */
    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            (value.key == Key.Enter || value.key == Key.NumPadEnter)
        ) {
            viewModel.saveTransaction()
            true
        } else false
}
