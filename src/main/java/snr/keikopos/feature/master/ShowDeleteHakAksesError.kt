/*
 * Shows the exception's message in a snackbar after an "Error Delete" prefix.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDeleteHakAksesError(snackbarHostState: SnackbarHostState, e: Exception) {
  snackbarHostState.showSnackbar("Error Delete: ${e.message}")
}
