/*
 * Hosts PpnReportScreen in MASUKAN mode as a Voyager destination, with responsive scaling around
 * the gradient background; back pops this screen off the navigator.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PpnMasukanScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless a Voyager Navigator provides this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PpnReportScreen(type = PpnReportType.MASUKAN, onBack = { navigator.pop() })
            }
        }
    }
}
