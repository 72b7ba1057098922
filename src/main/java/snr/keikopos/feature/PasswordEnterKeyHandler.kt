package snr.keikopos.feature

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Tangkap Enter di usernameFocus → jump ke passwordFocus
private fun handlePasswordEnterKey(ev: KeyEvent, passwordFocus: FocusRequester): Boolean {
    if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
        passwordFocus.requestFocus()
        return true
    }
    return false
}
