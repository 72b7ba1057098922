/*
 * Shows ReturBeliScreen as a Voyager Screen inside ResponsiveScaleBox and
 * CommonGradientBackground, with its back action popping the navigator stack.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturBeliFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must run inside a
        // Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturBeliScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
