/*
 * Forwards the code, new password, email and navigator to submitResetPassword without changing any
 * value.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.shared.repository.AuthRepository

internal suspend fun resetPasswordSubmit(
    authRepository: AuthRepository,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    message: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    email: MutableState<String>,
    navigator: Navigator
) {
    // code, newPassword and email are all String states, so only their argument position keeps
    // them apart.
    submitResetPassword(
        authRepository, code, newPassword,
        message, isProcessing, email, navigator
    )
}
