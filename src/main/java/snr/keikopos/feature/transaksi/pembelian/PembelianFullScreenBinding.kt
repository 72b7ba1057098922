/*
 * Shows the purchase screen as a navigator screen, inside the app's scaling box and gradient
 * background. Its back action pops the top screen of the hosting navigator.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** The purchase screen as a full screen of the navigator; back pops it. */
class PembelianFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PembelianScreen(onBack = { navigator.pop() })
            }
        }
    }
}
