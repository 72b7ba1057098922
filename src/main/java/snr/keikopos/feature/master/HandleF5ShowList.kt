/*
 * Sets the shared dialog flag to true on F5 and reports whether the key event was consumed.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Hotkey handler khusus keyboard desktop
fun handleF5ShowList(
    event: KeyEvent,
    showListDialog: MutableState<Boolean>,
): Boolean {
    // Only KeyDown matches, so releasing F5 returns false and leaves the flag untouched.
    return if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
        showListDialog.value = true
        true
    } else {
        false
    }
}
