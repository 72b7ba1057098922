/*
 * Calls checkBarang on the view model when the main Enter key goes down and reports any other key
 * event as unhandled.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> checkBarang. */
internal class PembelianLandscapeEnterCheckBarang(
    private val viewModel: PembelianViewModel,
) : (KeyEvent) -> Boolean {

    /**
     * Only Key.Enter matches here, so numpad Enter returns false and passes on unhandled.
     */
    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            value.key == Key.Enter
        ) {
            viewModel.checkBarang()
            true
        } else false
}
