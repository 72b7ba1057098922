/*
 * Wraps JenisScreen as a Voyager screen, drawing it inside the scaling box and gradient background
 * and popping the navigation stack when it asks to go back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class JenisFullScreenBinding : Screen {

    @Composable
    override fun Content(){
        // currentOrThrow fails unless this screen is shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                JenisScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
