package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

private suspend fun focusAfterAutoCode(
    getAutoCode: suspend () -> Unit,
    focusNama: FocusRequester
) {
    getAutoCode()
    // Without a hardware keyboard, focus stays put after the auto code is fetched.
    if (AppState.isHardwareKeyboardAvailable) {
        focusNama.requestFocus()
    }
}
