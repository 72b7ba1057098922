/*
 * Builds the desktop program's main window and keeps its size and wide-screen metrics in shared
 * state that the per-sale windows also read. On first composition it flags a hardware keyboard and
 * starts background sync. Closing the window stops sync before exiting, so sync does not outlive
 * the program. A component listener, plus one immediate metrics update, keeps appWindowSize and
 * appWindowMetrics current as the window changes. Inside the window, the session manager,
 * repository switcher and wide-screen flag are provided as composition locals, so every screen
 * under the navigator reads them without parameters.
 */
package snr.keikopos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.desktop.AppWindowMetrics
import snr.keikopos.desktop.PenjualanWindowHost
import snr.keikopos.feature.MainScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.localIsWideScreen
import snr.keikopos.services.BackgroundSyncManager

/** A window at least this wide (dp) counts as a wide screen. */
private const val WIDE_SCREEN_THRESHOLD_DP = 840

/**
 * The program: the main window with the session, the repositories and the theme, a navigator
 * that starts at [MainScreen] (splash, then login), and the background sync. Closing the main
 * window ends the program.
 */
@Composable
fun ApplicationScope.App() {
    // 1280 x 800 dp is only the starting size. The listener below writes the real size into
    // appWindowSize from then on.
    val windowState = rememberWindowState(size = DpSize(1280.dp, 800.dp), position = WindowPosition.PlatformDefault)
    // Seeded with the initial window size. The listener writes later sizes here, and
    // PenjualanWindowHost reads them.
    val appWindowSize = remember { mutableStateOf(windowState.size) }
    val appWindowMetrics = remember { mutableStateOf(AppWindowMetrics()) }

    // Keyed on Unit, so this runs once for the life of the composition, not on each recomposition.
    LaunchedEffect(Unit) {
        // A desktop always has a keyboard: dialogs and forms move the focus for it.
        AppState.setHardwareKeyboardAvailable(true)
        BackgroundSyncManager.start()
    }

    Window(
        onCloseRequest = {
            BackgroundSyncManager.stop()
            exitApplication()
        },
        state = windowState,
        title = "KeikoPOS ${BuildKonfig.APP_VERSION}",
    ) {
        val density = LocalDensity.current.density
        // The size and the wide-screen flag follow the window from its first layout on.
        DisposableEffect(window, density) {
            // Keyed on window and density. A new density disposes the old listener and registers
            // one built with the new scale, so px-to-dp conversions stay right.
            val listener = WindowMetricsListener(WIDE_SCREEN_THRESHOLD_DP, density, this@Window, appWindowSize, appWindowMetrics)
            window.addComponentListener(listener)
            // Also run once right after registering, so the metrics hold values for the current
            // size before any component event arrives.
            invokeSuspendUpdateMetrics(WIDE_SCREEN_THRESHOLD_DP, density, this@Window, appWindowSize, appWindowMetrics)
            onDispose { window.removeComponentListener(listener) }
        }

        // remember keeps the same session manager and switcher across recompositions of the window
        // content.
        val sessionManager = remember { SessionManager.getInstance() }
        val switcher = remember { RepositoryHelper.getSwitcher() }
        // The wide-screen flag is read from state here, so a change recomposes this provider and
        // every screen below sees the new value.
        CompositionLocalProvider(
            LocalSessionManager provides sessionManager,
            LocalRepositorySwitcher provides switcher,
            localIsWideScreen provides AppState.isWideScreenState().value
        ) {
            ProvideKeikoPOSTheme {
                Navigator(MainScreen()) { AppScreenTransition.navigatorContent(it) }
            }
        }
    }

    // One more window per sale opened from the sales menu, sized from this one.
    PenjualanWindowHost(appMetricsState = appWindowMetrics, appWindowSize = appWindowSize)
}
