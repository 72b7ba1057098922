package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * The sale screen as a Voyager screen: pushed full screen from the menu (no arguments), or the
 * root of a sales window, which learns through [onHasCartItemsChange] whether the cart holds
 * items, asks to close through [requestClose] and is closed through [onCloseWindow]. Leaving
 * with items in the cart goes through the void of the cart first.
 */
class PenjualanFullScreenBinding(
    private val onHasCartItemsChange: (Boolean) -> Unit = {},
    private val requestClose: MutableState<Boolean>? = null,
    private val onCloseWindow: (() -> Unit)? = null,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val hasCartItems = remember { mutableStateOf(false) }
        // Without a window-supplied request, a local one is remembered, so the screen's close flow
        // works full screen too.
        val closeRequest = requestClose ?: remember { mutableStateOf(false) }
        // A window is closed through its callback. Otherwise the screen pops itself from the
        // navigator.
        val close = { onCloseWindow?.invoke() ?: navigator.pop() }
        ResponsiveScaleBox {
            CommonGradientBackground {
                PenjualanScreen(
                    onBack = { if (hasCartItems.value) closeRequest.value = true else close() },
                    onCartChanged = { hasCartItems.value = it; onHasCartItemsChange(it) },
                    requestClose = closeRequest,
                    onCloseCompleted = { close() },
                )
            }
        }
    }
}
