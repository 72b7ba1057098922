/*
 * Shows one desktop window for each id in PenjualanWindowManager.openWindowIds, and each window
 * runs its own Voyager Navigator on a PenjualanFullScreenBinding screen. Two remembered flags per
 * window connect the window to that screen: the screen reports whether its cart has items, and the
 * window's close button reads that report to decide what to do. Inside each window, the session
 * manager, the repository switcher and the wide-screen flag are supplied as composition locals. A
 * launched effect passes the window's metrics to observeWindowMetrics.
 */
package snr.keikopos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import cafe.adriel.voyager.navigator.Navigator

import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.global.localIsWideScreen
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager

/**
 * Copy of the open window ids, so the composition is isolated from further mutation.
 */
private fun openWindowIdsSnapshot(): List<Int> = PenjualanWindowManager.openWindowIds.toList()

/**
 * Desktop-only host for Penjualan child Compose windows.
 *
 * Every open penjualan window gets its own Compose window with its own
 * Voyager navigator.
 */
@Composable
fun PenjualanWindowHost(
    appMetricsState: State<AppWindowMetrics>? = null,
    appWindowSize: State<DpSize>? = null
) {
    // key(windowId) ties all remembered state to the id, so closing one window does not move its
    // state onto the window that follows it in the list.
    openWindowIdsSnapshot()
        .forEach { windowId -> key(windowId) {
            // Starts false and changes only through onHasCartItems, which the screen calls when
            // its cart changes.
            val hasCartItems = remember(windowId) { mutableStateOf(false) }
            val requestClose = remember(windowId) { mutableStateOf(false) }
            // Size new child windows from the main window's current size.
            val oW = appWindowSize?.value?.width ?: 1280.dp
            // rememberWindowState uses these values only the first time an id is composed, so
            // resizing the main window later does not resize child windows already open; with no
            // appWindowSize a new window opens at 1280 x 700 dp.
            val oH = appWindowSize?.value?.height ?: 700.dp
            val windowState = rememberWindowState(
                width = oW,
                height = oH
            )

            // The keys are per-id state objects that stay stable, so the same lambda instance is
            // kept across recompositions.
            val closeWithWarning = remember(windowId, hasCartItems, requestClose) {
                {
                    // A non-empty cart does not close the window here; the flag is set and reaches
                    // the screen through the binding's requestClose.
                    if (hasCartItems.value) {
                        requestClose.value = true
                    } else {
                        PenjualanWindowManager.closeWindow(windowId)
                    }
                }
            }

            Window(
                onCloseRequest = closeWithWarning,
                state = windowState,
                title = "Penjualan",
            ) {
                val sessionManager = SessionManager.getInstance()
                // Remembered inside the window content, so the switcher is fetched once per
                // window, not on every recomposition.
                val switcher = remember {
                    RepositoryHelper.getSwitcher()
                }

                CompositionLocalProvider(
                    localSessionManager provides sessionManager,
                    localRepositorySwitcher provides switcher,
                    // Inherit wide-screen from the app-wide AppState.
                    localIsWideScreen provides AppState.isWideScreenState().value
                ) {
                    ProvideKeikoPOSTheme {
                        val onHasCartItems = remember(hasCartItems) {
                            { hasItems: Boolean -> hasCartItems.value = hasItems }
                        }
                        // Gives the screen a direct close that skips the cart check in
                        // closeWithWarning.
                        val onCloseWindow = remember(windowId) {
                            { PenjualanWindowManager.closeWindow(windowId) }
                        }
                        Navigator(
                            PenjualanFullScreenBinding(
                                onHasCartItemsChange = onHasCartItems,
                                requestClose = requestClose,
                                onCloseWindow = onCloseWindow,
                            ),
                        )
                    }
                }

                // Restarts only if the window instance changes, and passes the initial size as the
                // fallback dimensions.
                LaunchedEffect(window) {
                    observeWindowMetrics(
                        window = window,
                        appMetricsState = appMetricsState,
                        fallbackWidth = oW,
                        fallbackHeight = oH
                    )
                }
            }
        } }
}
