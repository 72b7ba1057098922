/*
 * Wraps the access-rights screen as a Voyager Screen, drawing it inside a scaling box and gradient
 * background; its back action pops this screen.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class HakAksesFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is in the composition, so this screen must be
        // shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                HakAksesScreen(
                    onBack = { navigator.pop() } // Saat tombol X/Back ditekan, Layar tertutup!
                )
            }
        }
    }
}
