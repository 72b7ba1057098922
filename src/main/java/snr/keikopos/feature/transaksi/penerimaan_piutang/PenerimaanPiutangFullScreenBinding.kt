/*
 * Wraps PenerimaanPiutangScreen as a Voyager Screen so it can be pushed onto a navigator, placing
 * it inside the shared scaling and gradient wrappers and wiring its back action to pop this
 * screen.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PenerimaanPiutangFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator is provided in the composition, so this
        // Screen must be shown from inside one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PenerimaanPiutangScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
