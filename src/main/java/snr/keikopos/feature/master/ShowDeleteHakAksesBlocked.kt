/*
 * Shows a snackbar saying the only remaining access level cannot be deleted.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDeleteHakAksesBlocked(snackbarHostState: SnackbarHostState) {
  snackbarHostState.showSnackbar("Hanya ada 1 Level Akses. Tidak bisa dihapus.")
}
