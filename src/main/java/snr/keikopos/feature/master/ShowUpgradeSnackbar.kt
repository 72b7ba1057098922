/*
 * Suspends while a snackbar shows a fixed upgrade prompt, until the snackbar is dismissed.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUpgradeSnackbar(
    snackbarHostState: SnackbarHostState
) {
    snackbarHostState.showSnackbar("Silakan hubungi sales atau kunjungi situs untuk melakukan upgrade")
}
