/*
 * Key handler that opens the list dialog on F5 by setting the shared showListDialog state to true.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EdcF5Shortcut(
    private val showListDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Only key-down acts, so the key-up of the same press is not consumed.
        if (it.type == KeyEventType.KeyDown && it.key == Key.F5) {
            showListDialog.value = true
            // Returning true marks the event handled.
            return true
        }
        // Every other key is passed on unhandled.
        return false
    }
}
