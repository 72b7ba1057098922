/*
 * Shows the customer screen as a Voyager screen inside a scaling box and gradient background; its
 * back action pops this screen off the navigator stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class CustomerFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if this screen is composed without a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground() {
                CustomerScreen(onBack = {
                    navigator.pop()
                })
            }
        }
    }
}
