/*
 * Wraps BiayaOperasionalScreen as a Voyager screen inside ResponsiveScaleBox and
 * CommonGradientBackground, and pops the navigator when its callback fires.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BiayaOperasionalFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
                CommonGradientBackground {

                    // The trailing lambda pops this screen off the navigator stack.
                    BiayaOperasionalScreen { navigator.pop() }

            }
        }
    }
}
