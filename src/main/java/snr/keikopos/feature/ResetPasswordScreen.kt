/*
 * Lets a user reset the master password by email OTP, in two steps on one card. The email field
 * and its button come first; once requested is true, the OTP and new-password fields appear and
 * the reset button is enabled. All form state lives in MutableState holders remembered in Content
 * and passed by reference to top-level suspend functions. Those functions validate the input, call
 * AuthRepository, and write progress or errors into message and isProcessing, and each write
 * recomposes the card.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.util.BackHandler

/** "Lupa Password?": an OTP to the tenant's email, then a new master password with that code. */
class ResetPasswordScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val repositorySwitcher = LocalRepositorySwitcher.current
        // Remembered without a key, so the repository taken at first composition stays in use for
        // this screen even if the switcher later offers another.
        val authRepository = remember { repositorySwitcher.authRepository }

        BackHandler { navigator.pop() }

        // These holders survive recomposition but start empty each time the screen is newly
        // entered. They are handed over as objects, not values, so the suspend helpers can write
        // back into them.
        val email = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        val message = remember { mutableStateOf<String?>(null) }
        val isProcessing = remember { mutableStateOf(false) }
        val requested = remember { mutableStateOf(false) }

        CommonGradientBackground(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Takes 30 percent of the width on wide screens and the full width otherwise, minus
            // 16dp padding.
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth(if (CommonUiDimens.isWideScreen()) 0.3f else 1f).padding(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Reset Password", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(24.dp))
                    CommonCompactOutlinedInput(value = email.value, onValueChange = { email.value = it }, label = "Email", modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // Disabled while a request runs or while the email is blank; its label
                    // switches to the resend wording once requested is true.
                    CommonCompactOutlinedButton(
                        text = if (requested.value) "Kirim Ulang OTP" else "Kirim OTP",
                        onClick = { scope.launch { resetPasswordSendOtp(authRepository, email, message, isProcessing, requested) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isProcessing.value && email.value.isNotBlank()
                    )
                    // The code and the new password are asked for once an OTP went out.
                    if (requested.value) {
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = code.value, onValueChange = { code.value = it }, label = "Kode OTP", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(
                            value = newPassword.value,
                            onValueChange = { newPassword.value = it },
                            label = "Password Baru",
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation()
                        )
                    }
                    // message carries progress and success texts as well as errors, and all of
                    // them show in the same banner. While the exit animation plays, message is
                    // already null, so the let draws nothing.
                    AnimatedVisibility(visible = message.value != null) {
                        message.value?.let { CommonErrorBanner(it, modifier = Modifier.padding(vertical = 8.dp)) }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Usable only after an OTP was requested and while nothing is running;
                    // isLoading marks the running request.
                    CommonPrimaryButton(
                        text = "RESET PASSWORD",
                        onClick = { scope.launch { resetPasswordSubmit(authRepository, code, newPassword, message, isProcessing, email, navigator) } },
                        enabled = !isProcessing.value && requested.value,
                        isLoading = isProcessing.value
                    )
                    Spacer(Modifier.height(12.dp))
                    // Disabled during processing, so this button cannot pop the screen
                    // mid-request.
                    TextButton(onClick = { navigator.pop() }, enabled = !isProcessing.value) { Text("Kembali") }
                }
            }
        }
    }
}

/**
 * Sets the new password with the OTP, then goes back to the master login. isProcessing is reset
 * on every path once the request started.
 */
internal suspend fun submitResetPassword(
    authRepository: AuthRepository,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    message: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    email: MutableState<String>,
    navigator: Navigator
) {
    // Checks run in this order and stop at the first failure, with no request made: an email that
    // is blank or lacks @, a blank code, then a new password shorter than 6 characters. For
    // example, "abc12" is 5 long and stops here.
    if (email.value.isBlank() || !email.value.contains("@")) { message.value = "Email tidak valid"; return }
    if (code.value.isBlank()) { message.value = "Masukkan kode OTP dari email Anda"; return }
    if (newPassword.value.length < 6) { message.value = "Password minimal 6 karakter"; return }
    // isProcessing turns on only after validation passes, so the early returns never leave the
    // form locked.
    isProcessing.value = true; message.value = "Mengubah password..."
    try {
        // Email and code are trimmed, but the password is sent exactly as typed, so surrounding
        // spaces count toward its length and become part of it.
        val resp = authRepository.resetPassword(email.value.trim(), code.value.trim(), newPassword.value)
        if (resp.success) {
            // The success text replaces the progress text. A response with success false instead
            // shows the repository's message, and an exception shows its own message; both keep
            // the screen open for another try.
            message.value = "Password berhasil diubah. Silakan login."
            // The message stays readable for a moment before the master login comes back.
            delay(1200); navigator.pop()
        } else message.value = "Gagal mengubah password: ${resp.message}"
    } catch (e: Exception) { message.value = "Kesalahan saat mengubah password: ${e.message}" }
    finally { isProcessing.value = false }
}
