package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import snr.keikopos.global.AppState

internal suspend fun focusNamaAfterDelay(focusNama: FocusRequester) {
    // Waits briefly before focusing; focus is requested only when a hardware keyboard is present.
    delay(80)
    if (AppState.isHardwareKeyboardAvailable) focusNama.requestFocus()
}
