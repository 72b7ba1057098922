/*
 * Shows StockOpnameScreen inside ResponsiveScaleBox and CommonGradientBackground as a Voyager
 * screen, and its back callback pops this screen off the navigator.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class StockOpnameFullScreenBinding: Screen {

    @Composable
    override fun Content() {

        // currentOrThrow throws if this screen is composed outside a Voyager Navigator, so it must
        // be shown through one.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                StockOpnameScreen(
                    onBack = {
                        navigator.pop()
                    }
                )
            }
        }
    }
}
