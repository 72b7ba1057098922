package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

// Opens the user list dialog when F5 is pressed; consumes only that key.
class ShowListF5KeyHandler(private val showListDialog: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    /**
     * Only the key-down of F5 is consumed; key-up and every other key return false so they pass
     * on.
     */
    override fun invoke(ke: KeyEvent): Boolean {
        return if (ke.type == KeyEventType.KeyDown && ke.key == Key.F5) {
            showListDialog.value = true; true
        } else false
    }
}
