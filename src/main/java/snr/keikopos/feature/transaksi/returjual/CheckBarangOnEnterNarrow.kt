/*
 * Compose key callback bound to one ReturJualViewModel. Its Boolean result tells Compose whether
 * the event was handled.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Consumes only Enter or numpad Enter key-down, running the item check; key-up and other keys
 * return false so they propagate.
 */
private class CheckBarangOnEnterNarrow(private val viewModel: ReturJualViewModel) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // One test covers both conditions, so Enter's key-up falls to false and each press checks
        // only once.
        return if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { 
            viewModel.checkBarang()
            true
        } else false
    }
}
