/*
 * Hosts HitungKasScreen as a Voyager destination over the shared gradient background; its back
 * callback pops this screen.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class HitungKasFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless a Voyager Navigator hosts this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            HitungKasScreen(onBack = { navigator.pop() })
        }
    }
}
