/*
 * A key handler that opens the list dialog on F5 by setting the shared state flag.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ShowListOnF5(
    private val showListDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so the release of F5 does not set the flag again.
        if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
            showListDialog.value = true
            // Returning true marks the event consumed.
            return true
        }
        // Other keys and F5 key-up pass through unhandled.
        return false
    }
}
