/*
 * Adapts ReturBeliViewModel to a Compose key callback. An instance is passed wherever a (KeyEvent)
 * -> Boolean is taken, and its Boolean return tells Compose whether the event was handled.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Same Enter handling as BarangEnterKeyHandler: key-down Enter or keypad Enter runs checkBarang
 * and is consumed.
 */
class BarangEnterKeyHandlerNarrow(private val viewModel: ReturBeliViewModel) : kotlin.Function1<androidx.compose.ui.input.key.KeyEvent, kotlin.Boolean> {
    override fun invoke(it: androidx.compose.ui.input.key.KeyEvent) : kotlin.Boolean {
        when {
            // Key-up returns false without calling anything, so a single press runs checkBarang
            // only once.
            it.type == KeyEventType.KeyDown -> when {
                it.key == Key.Enter || it.key == Key.NumPadEnter -> {
                    viewModel.checkBarang()
                    return true
                }
            }
        }
        // Unconsumed events stay available to other handlers.
        return false
    }
}
