/*
 * Fetches an auto code, then moves focus to the name field only when AppState reports a hardware
 * keyboard.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester

import snr.keikopos.global.AppState

suspend fun runAutoCodeAndFocus(
    getAutoCode: suspend () -> Unit,
    focusNama: FocusRequester
) {
    getAutoCode()
    if (AppState.isHardwareKeyboardAvailable()) {
        focusNama.requestFocus()
    }
}
