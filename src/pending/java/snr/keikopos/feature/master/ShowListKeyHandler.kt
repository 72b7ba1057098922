package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class ShowListKeyHandler(
    private val showListDialogDelegate: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Opens the list dialog on F5 KeyDown; any other event passes on unhandled.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.F5) {
            setShowListDialog(showListDialogDelegate, true)
            true
        } else {
            false
        }
}
