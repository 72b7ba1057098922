package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.CoroutineScope

import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Validates input, calls LoginUseCase with the repository's auth source, and on success pushes
 * ScreenHome; state holders are updated in place so the screen recomposes.
 */
private suspend fun doLogin(
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    screen: LoginScreen,
    navigator: Navigator,
    usernameFocus: FocusRequester,
    password: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    rememberMe: MutableState<Boolean>,
) = with(screen) {
    // Blank includes whitespace-only input; this returns before the busy flag is set, so nothing
    // needs resetting.
    if (username.value.isBlank() || password.value.isBlank()) {
        errorMessage.value = "Username dan password harus diisi"
        return@with
    }
    isProcessing.value = true
    errorMessage.value = null

    try {
        val loginUseCase =
            LoginUseCase(repositorySwitcher.authRepository, sessionManager)
        val result = loginUseCase.execute(
            username = username.value,
            password = password.value
        )

        result.onSuccess { session ->
            navigator.push(ScreenHome())
        }.onFailure { error ->
            errorMessage.value = error.message ?: "Login gagal"
            // A failed attempt clears only the password and returns focus to the username field,
            // so the username stays for a retry.
            password.value = ""
            usernameFocus.requestFocus()
        }
    } catch (e: Exception) {
        // A thrown exception, unlike a failure Result, shows a fixed connection message and leaves
        // the password as typed.
        errorMessage.value = "Koneksi error"
    } finally {
        // Runs on every path after processing starts, so the busy flag is never left set.
        isProcessing.value = false
    }
}

// Coroutine body launched from the login screen to run the login.
internal fun LoginScreen.loginTask(
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    navigator: Navigator,
    usernameFocus: FocusRequester,
    password: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    rememberMe: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    doLogin(
        repositorySwitcher,
        sessionManager,
        this@loginTask,
        navigator,
        usernameFocus,
        password,
        isProcessing,
        errorMessage,
        username,
        rememberMe,
    )
}
