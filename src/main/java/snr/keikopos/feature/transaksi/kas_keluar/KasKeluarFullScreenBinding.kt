/*
 * Wraps the cash-out screen as a Voyager navigation screen, drawn inside the responsive scaling
 * box and gradient background, and pops the navigator when it asks to go back.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasKeluarFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                KasKeluarScreen(onBack = { navigator.pop() })
            }
        }
    }
}
