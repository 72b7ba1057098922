package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.services.AuthService

suspend fun saveSubscriptionType(
    sessionManager: SessionManager,
    onDismiss: () -> Unit,
    authService: AuthService,
    selectedType: MutableState<String>
) {
    try {
        // Update di database
        val email = sessionManager.muEmail
        if (email != null) {
            val updatedUser = authService.updateSubscription(
                userEmail = email,
                newType = selectedType.value,
                newExpired = sessionManager.muExpired ?: ""
            )
        }
    } catch (e: Exception) {
        // Error diabaikan; tipe di sesi tetap diperbarui
    }

    // Update SessionManager
    sessionManager.muType = selectedType.value
    onDismiss()
}
