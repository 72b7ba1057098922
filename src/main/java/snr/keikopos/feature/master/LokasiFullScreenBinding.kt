/*
 * Shows LokasiScreen as a full-screen Voyager destination inside a scaling box and gradient
 * background; going back pops it off the navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class LokasiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager navigator is provided, so this screen must be
        // pushed onto one.
        val masterNavigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox{
            CommonGradientBackground {
                LokasiScreen(
                    onBack = { masterNavigator.pop() }
                )
            }
        }

    }
}
