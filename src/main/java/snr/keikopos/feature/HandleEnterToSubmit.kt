package snr.keikopos.feature

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.RepositorySwitcher

// Enter menjalankan login, kecuali sedang memproses
private fun handleEnterToSubmit(
    ev: KeyEvent,
    scope: kotlinx.coroutines.CoroutineScope,
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    screen: LoginScreen,
    navigator: cafe.adriel.voyager.navigator.Navigator,
    usernameFocus: FocusRequester,
    passwordState: androidx.compose.runtime.MutableState<String>,
    isProcessingState: androidx.compose.runtime.MutableState<Boolean>,
    errorMessageState: androidx.compose.runtime.MutableState<String?>,
    usernameState: androidx.compose.runtime.MutableState<String>,
    rememberMeState: androidx.compose.runtime.MutableState<Boolean>
): Boolean {
    if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
        if (!readIsProcessing(isProcessingState)) {
            scope.launch {
                doLogin(
                    repositorySwitcher,
                    sessionManager,
                    screen,
                    navigator,
                    usernameFocus,
                    passwordState,
                    isProcessingState,
                    errorMessageState,
                    usernameState,
                    rememberMeState
                )
            }
            return true
        }
    }
    return false
}
