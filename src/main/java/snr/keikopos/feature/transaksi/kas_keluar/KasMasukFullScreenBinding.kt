/*
 * Wraps KasMasukScreen as a Voyager screen inside a scaled box and gradient background, and lets
 * it close itself by popping the navigator.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasMasukFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if this screen is shown outside a Voyager Navigator, since no navigator is
        // provided then.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // The lambda pops this screen off the navigator's stack, returning to the screen
                // beneath it.
                KasMasukScreen(
                    { navigator.pop() }
                )
            }
        }
    }
}
