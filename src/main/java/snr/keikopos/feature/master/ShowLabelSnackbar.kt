package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed or times out.
 */
private suspend fun showLabelSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Label barcode dikirim ke printer"
    )
}
