/*
 * A Voyager screen that draws BiayaScreen inside the shared scaling box and gradient background,
 * and pops itself off the navigator when BiayaScreen asks to go back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BiayaFullScreenBinding : Screen{
    @Composable
    override fun Content() {
        // This throws if no navigator is provided to the composition.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                BiayaScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }

}
