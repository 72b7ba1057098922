/*
 * Key listener that calls the view model's checkBarang when Enter or numpad Enter goes down,
 * returning true so the event counts as handled.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class BarangEnterKeyHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<androidx.compose.ui.input.key.KeyEvent, kotlin.Boolean> {
    override fun invoke(it: androidx.compose.ui.input.key.KeyEvent) : kotlin.Boolean {
        when {
            it.type == KeyEventType.KeyDown -> when {
                it.key == Key.Enter || it.key == Key.NumPadEnter -> {
                    viewModel.checkBarang()
                    return true
                }
            }
        }
        // Any other key, and any key-up event, returns false so the event is left for other
        // handlers.
        return false
    }
}
