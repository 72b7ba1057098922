package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * The sale screen as a Voyager screen: pushed full screen from the menu (no arguments), or the
 * root of a sales window, which learns through [onHasCartItemsChange] whether the cart holds
 * items, asks to close through [requestClose] and is closed through [onCloseWindow].
 */
class PenjualanFullScreenBinding(
    private val onHasCartItemsChange: (Boolean) -> Unit = {},
    private val requestClose: MutableState<Boolean>? = null,
    private val onCloseWindow: (() -> Unit)? = null,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PenjualanScreen(
                    onBack = { onCloseWindow?.invoke() ?: navigator.pop() },
                    onCartChanged = onHasCartItemsChange,
                    requestClose = requestClose,
                    onCloseCompleted = onCloseWindow,
                )
            }
        }
    }
}
