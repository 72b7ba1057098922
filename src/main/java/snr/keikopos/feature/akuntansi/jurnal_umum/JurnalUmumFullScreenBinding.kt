/*
 * Shows JurnalUmumScreen as a Voyager screen inside a scaled box and gradient background, with its
 * back action popping the navigator.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class JurnalUmumFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keyed on navigator, so recompositions reuse one callback instance until the
                // navigator changes.
                val onBack: () -> Unit = remember(navigator) {{ navigator.pop() }}
                JurnalUmumScreen(onBack = onBack)
            }
        }
    }
}
