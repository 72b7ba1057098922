/*
 * Wraps ConnectedAccountScreen as a Voyager screen inside ResponsiveScaleBox and
 * CommonGradientBackground, and pops this screen off the navigator when its back action fires.
 */
package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ConnectedAccountFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                ConnectedAccountScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
