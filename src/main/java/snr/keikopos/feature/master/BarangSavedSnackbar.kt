/*
 * Shows a fixed success snackbar, suspending until it is dismissed.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

suspend fun showBarangSavedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Data berhasil disimpan")
}
