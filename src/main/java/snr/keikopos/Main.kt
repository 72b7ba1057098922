package snr.keikopos

import androidx.compose.ui.window.application

/**
 * Blocks until the last window closes.
 */
fun startApp() = application {
    App()
}
