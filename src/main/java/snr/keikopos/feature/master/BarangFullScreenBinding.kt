/*
 * Presents BarangScreen as a full-screen Voyager destination inside responsive scaling and the
 * shared gradient background, with back handled by popping the navigator stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Wrapper Voyager Screen untuk BarangScreen (full-screen).
 */
class BarangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator is provided, so this screen must be
        // shown inside one.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                BarangScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
