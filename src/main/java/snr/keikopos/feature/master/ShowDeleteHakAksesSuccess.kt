/*
 * Shows a snackbar confirming the access right was deleted.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDeleteHakAksesSuccess(snackbarHostState: SnackbarHostState) {
  snackbarHostState.showSnackbar("Hak Akses berhasil dihapus")
}
