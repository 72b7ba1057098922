/*
 * Sends focus to the held Satuan FocusRequester when Enter or numpad Enter is pressed down; other
 * keys and all key-ups return false.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> focus Satuan edit input. */
internal class PembelianEditSatuanEnterFocus(
    private val satuanEditFocus: FocusRequester,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {

    /**
     * Checking KeyDown keeps the release of Enter from asking for focus a second time.
     */
    override fun invoke(value: androidx.compose.ui.input.key.KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            (value.key == Key.Enter || value.key == Key.NumPadEnter)
        ) {
            satuanEditFocus.requestFocus()
            true
        } else false
}
