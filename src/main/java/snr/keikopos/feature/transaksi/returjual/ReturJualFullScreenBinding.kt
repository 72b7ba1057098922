/*
 * Hosts ReturJualScreen as a Voyager destination inside scaling and gradient-background wrappers,
 * and pops the navigator when it signals back.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturJualFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no navigator is provided, so this screen must be shown from
        // inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturJualScreen(
                    onBack = {
                        navigator.pop()
                    }
                )
            }
        }
    }
}
