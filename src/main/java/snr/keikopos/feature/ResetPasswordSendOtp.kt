/*
 * Requests the reset-password code through sendOtp, the same helper registerWithOtpSendOtp calls.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.shared.repository.AuthRepository

internal suspend fun resetPasswordSendOtp(
    authRepository: AuthRepository,
    email: MutableState<String>,
    message: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    requested: MutableState<Boolean>
) {
    // isProcessing and requested are both Boolean states, so their order must be kept.
    sendOtp(authRepository, email, message, isProcessing, requested)
}
