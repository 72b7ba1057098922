/*
 * Launches the Compose desktop application window with App as its content.
 */
package snr.keikopos

import androidx.compose.ui.window.application

fun main() = startApp()

fun startApp() = application {
    App()
}
