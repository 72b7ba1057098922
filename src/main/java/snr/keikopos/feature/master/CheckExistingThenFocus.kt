package snr.keikopos.feature.master

import androidx.compose.ui.focus.FocusRequester

private suspend fun checkExistingThenFocus(
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester
) {
    // The check is awaited before focus moves to the name field.
    checkExisting()
    focusNama.requestFocus()
}
