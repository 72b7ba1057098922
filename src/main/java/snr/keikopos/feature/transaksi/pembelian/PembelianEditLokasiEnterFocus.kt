/*
 * Moves focus to the held Lokasi FocusRequester on a key-down of Enter or numpad Enter, returning
 * false for all other key events.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Stable key handler: Enter -> focus Lokasi edit input. */
internal class PembelianEditLokasiEnterFocus(
    private val lokasiEditFocus: FocusRequester,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {

    override fun invoke(value: androidx.compose.ui.input.key.KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown &&
            (value.key == Key.Enter || value.key == Key.NumPadEnter)
        ) {
            lokasiEditFocus.requestFocus()
            // True consumes only the key-down; the matching key-up falls through as false.
            true
        } else false
}
