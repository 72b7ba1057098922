/*
 * Requests focus on the given requester only when AppState reports a hardware keyboard; otherwise
 * does nothing.
 */
package snr.keikopos.feature.tools

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

internal fun focusRequestEffect(focusRequester: FocusRequester) {
    if (AppState.isHardwareKeyboardAvailable()) {
        focusRequester.requestFocus()
    }
}
