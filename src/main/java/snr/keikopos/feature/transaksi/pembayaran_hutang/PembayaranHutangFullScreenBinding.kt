/*
 * Shows the debt payment screen as a navigator screen, inside the app's scaling box and gradient
 * background. Its back action pops the top screen of the hosting navigator.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** The debt payment screen pushed on its own; back pops it. */
class PembayaranHutangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PembayaranHutangScreen(onBack = { navigator.pop() })
            }
        }
    }
}
