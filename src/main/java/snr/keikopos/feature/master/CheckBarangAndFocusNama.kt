package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

/**
 * Runs the check first, then focuses the name field only when a hardware keyboard exists.
 */
private suspend fun checkBarangAndFocusNama(checkBarang: suspend () -> Unit, focusNama: FocusRequester) {
    checkBarang()
    if (AppState.isHardwareKeyboardAvailable())
        focusNama.requestFocus()
}
