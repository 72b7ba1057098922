/*
 * Shows a snackbar with the exception's message after "Error Save: ", suspending until it closes.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

suspend fun showBarangSaveErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    e: Exception,
) {
    snackbarHostState.showSnackbar("Error Save: ${e.message}")
}
