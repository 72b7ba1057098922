package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState

/**
 * Focus is requested only with a hardware keyboard, after the check completes.
 */
private suspend fun checkBarangAndFocusNamaSecond(checkBarang: suspend () -> Unit, focusNama: FocusRequester) {
    checkBarang()
    if (AppState.isHardwareKeyboardAvailable())
        focusNama.requestFocus()
}
