/*
 * Hosts the chart-of-accounts screen under Voyager navigation, scaled responsively over a gradient
 * background, with back popping the navigation stack.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class CoAFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails unless this screen is shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground{
                CoAScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
