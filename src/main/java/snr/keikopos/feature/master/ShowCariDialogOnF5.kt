/*
 * Key handler that opens the search dialog on F5 by writing to a MutableState the caller owns. It
 * holds only that state, so the same instance can be attached to any field's key events.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ShowCariDialogOnF5(
    private val showCariDialogDelegate: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Only KeyDown counts, so a single F5 press opens the dialog once and its KeyUp passes
        // through.
        val consumed = it.type == KeyEventType.KeyDown && it.key == Key.F5
        if (consumed) {
            // Only ever sets true; closing the dialog is left to other writers of this state.
            showCariDialogDelegate.value = true
        }
        // Returning true stops the F5 event from reaching other handlers; every other key stays
        // unconsumed.
        return consumed
    }
}
