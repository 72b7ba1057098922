/*
 * Wraps UserScreen as a Voyager screen inside ResponsiveScaleBox and CommonGradientBackground,
 * with its back action popping the navigator stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class UserFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown from
        // inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                UserScreen (onBack = { navigator.pop() })
            }
        }
    }
}
