/*
 * A key handler that moves focus to the No button when Right arrow is pressed down. It reports the
 * event consumed only in that case. Any other key or event type returns false and keeps
 * propagating.
 */
package snr.keikopos.global

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DialogRightKeyToNoFocus(private val focusRequesterNo: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        var handled = false

        // Both conditions are required, so the key-up of the same arrow is not consumed.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionRight) {
            focusRequesterNo.requestFocus()
            handled = true
        }

        return handled
    }
}
