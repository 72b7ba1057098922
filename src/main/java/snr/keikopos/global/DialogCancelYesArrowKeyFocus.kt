/*
 * A key handler for a two-button dialog that moves focus with the arrow keys. Right arrow requests
 * focus on the Cancel requester and Left arrow on the Yes requester. The event counts as consumed
 * only when one of these moves happens.
 */
package snr.keikopos.global

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DialogCancelYesArrowKeyFocus(private val focusRequesterCancel: FocusRequester, private val focusRequesterYes: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        var handled = false

        // Key-up and other event types are ignored and left for other handlers.
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.DirectionRight -> {
                    focusRequesterCancel.requestFocus()
                    handled = true
                }

                Key.DirectionLeft -> {
                    focusRequesterYes.requestFocus()
                    handled = true
                }
            }
        }

        // Any other key returns false so it keeps propagating.
        return handled
    }
}
