/*
 * Shows SupplierScreen inside responsive scaling and a gradient background, as a Voyager screen
 * whose back action pops the navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Full-screen supplier screen; back pops the current navigator.
 */
class SupplierFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws when no Voyager Navigator encloses this content.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keyed on navigator, so the same lambda survives recompositions until the
                // navigator changes.
                val onBack: () -> Unit = remember(navigator) {
                    { navigator.pop() }
                }
                SupplierScreen(onBack)
            }
        }
    }
}
