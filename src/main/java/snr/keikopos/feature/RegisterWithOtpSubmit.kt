/*
 * Passes the registration form's fourteen inputs, unchanged, to executeRegisterWithOtp as one
 * suspend call, adding no logic of its own.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.shared.repository.AuthRepository

internal suspend fun registerWithOtpSubmit(
    authRepository: AuthRepository,
    navigator: Navigator,
    email: MutableState<String>,
    statusMsg: MutableState<String?>,
    password: MutableState<String>,
    perusahaanNama: MutableState<String>,
    otpSent: MutableState<Boolean>,
    otpCode: MutableState<String>,
    isBusy: MutableState<Boolean>,
    nama: MutableState<String>,
    perusahaanSlogan: MutableState<String>,
    perusahaanAlamat: MutableState<String>,
    perusahaanTlp: MutableState<String>,
    isPKP: MutableState<Boolean>,
) {
    // Arguments follow this function's own parameter order. Eight of them are
    // MutableState<String>: email, password, otpCode, nama and the four company fields. The
    // compiler cannot tell these apart, so a misplaced one still builds.
    executeRegisterWithOtp(
        authRepository, navigator, email, statusMsg,
        password, perusahaanNama, otpSent, otpCode, isBusy,
        nama, perusahaanSlogan, perusahaanAlamat, perusahaanTlp, isPKP
    )
}
