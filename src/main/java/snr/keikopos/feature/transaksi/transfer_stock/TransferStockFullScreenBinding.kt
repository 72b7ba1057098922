/*
 * Wraps the stock transfer UI as a Voyager screen, framing it in a scaled gradient container and
 * popping itself off the navigator when the UI asks to go back.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class TransferStockFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws if no navigator is provided, so this screen must be shown inside a Voyager
        // Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                TransferStockScreen(
                    onBack = { navigator.pop() },
                )
            }
        }
    }
}
