/*
 * Picks a server URL from the current operation mode and reports progress through snackbar toasts.
 * The function itself sends no request. After a one-second pause, it always reports a success
 * marked as simulated. The catch block turns any exception from the toast calls or the delay into
 * a Danger toast.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

suspend fun koneksiSettingsTest(
    operationMode: MutableState<String>,
    localServerIp: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    try {
        val mode = operationMode.value
        val targetUrl = when (mode) {
            "LOCAL_LAN" -> "http://${localServerIp.value}:8080"
            "CLOUD_VPS" -> BaseUrl.BASE_URL
            else -> ""
        }

        // Any mode other than LOCAL_LAN or CLOUD_VPS maps to "", so it stops here with an info
        // toast.
        if (targetUrl.isBlank()) {
            scope.showToast(
                toastState = toastLevel,
                snackbarHostState = snackbarHostState,
                message = "Mode STAND_ALONE tidak memerlukan koneksi server",
                level = ToastLevel.Info
            )
            return
        }

        scope.showToast(
            toastState = toastLevel,
            snackbarHostState = snackbarHostState,
            message = "Mencoba koneksi ke $targetUrl...",
            level = ToastLevel.Info
        )
        // This suspends for one second between the "trying" toast and the simulated result.
        delay(1000)
        scope.showToast(
            toastState = toastLevel,
            snackbarHostState = snackbarHostState,
            message = "Koneksi OK (Simulasi)",
            level = ToastLevel.Success
        )
    } catch (e: Exception) {
        scope.showToast(
            toastState = toastLevel,
            snackbarHostState = snackbarHostState,
            message = "Koneksi Gagal: ${e.message}",
            level = ToastLevel.Danger
        )
    }
}
