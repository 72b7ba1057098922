package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler that expands the header on F6 and reports the event consumed.
 */
class HeaderExpandedKeyHandler(
    private val headerExpandedDelegate: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.F6) {
            setHeaderExpanded(headerExpandedDelegate, true)
            true
        } else {
            false
        }
}
