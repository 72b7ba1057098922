/*
 * Key listener that calls the view model's addItem when Enter or numpad Enter is pressed, and
 * returns true so the event counts as consumed.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class AddItemEnterKeyHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<androidx.compose.ui.input.key.KeyEvent, kotlin.Boolean> {
    override fun invoke(it: androidx.compose.ui.input.key.KeyEvent) : kotlin.Boolean {
        when {
            // Only key-down events count, so one press calls addItem once rather than again on
            // key-up.
            it.type == KeyEventType.KeyDown -> when {
                it.key == Key.Enter || it.key == Key.NumPadEnter -> {
                    viewModel.addItem()
                    return true
                }
            }
        }
        return false
    }
}
