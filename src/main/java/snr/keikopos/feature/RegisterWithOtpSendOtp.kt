/*
 * Hands the registration screen's email, status message and flag states to the shared sendOtp
 * helper, unchanged.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.shared.repository.AuthRepository

internal suspend fun registerWithOtpSendOtp(
    authRepository: AuthRepository,
    email: MutableState<String>,
    statusMsg: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    otpSent: MutableState<Boolean>,
) {
    // isBusy and otpSent share a type, so swapping them here would still compile.
    sendOtp(authRepository, email, statusMsg, isBusy, otpSent)
}
