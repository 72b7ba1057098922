/*
 * Awaits getNum, then focuses the nama field only with a hardware keyboard, so focus follows
 * completion.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

internal suspend fun focusAfterGetNum(
    getNum: suspend () -> Unit,
    focusNama: FocusRequester
) {
    getNum()
    if (AppState.isHardwareKeyboardAvailable()) {
        focusNama.requestFocus()
    }
}
