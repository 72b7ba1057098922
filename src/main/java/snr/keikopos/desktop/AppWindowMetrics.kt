package snr.keikopos.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlinx.coroutines.suspendCancellableCoroutine
import snr.keikopos.global.AppState

/**
 * Size of a window in dp, the density it was measured with, and whether its width reaches the
 * wide-screen threshold.
 */
data class AppWindowMetrics(
    val width: Dp = 0.dp,
    val height: Dp = 0.dp,
    val density: Float = 1f,
    val thresholdDp: Int = 0,
    val isWideScreen: Boolean = false,
)

/**
 * Metrics of [window]. AWT reports window sizes in user-space units, which Compose Desktop treats
 * as dp. A window not laid out yet (size 0) gets the fallback size.
 */
internal fun windowMetricsOf(window: Window, density: Float, thresholdDp: Int, fallbackWidth: Dp, fallbackHeight: Dp): AppWindowMetrics {
    /**
     * A window not yet laid out reports 0. Taken as is, it would always count as narrow.
     */
    val width = if (window.width > 0) window.width.dp else fallbackWidth
    val height = if (window.height > 0) window.height.dp else fallbackHeight
    /**
     * Only the width decides, in dp: 1280 wide with a threshold of 1024 gives true, and 1024
     * itself also gives true. density is only carried along.
     */
    return AppWindowMetrics(width, height, density, thresholdDp, width >= thresholdDp.dp)
}

/**
 * Follows a child window's size until cancelled: each resize sets [AppState.isWideScreen] from the
 * child's width with the main window's threshold; on cancel the main window's value comes back.
 * Without main window metrics nothing is changed.
 */
suspend fun observeWindowMetrics(
    window: Window,
    appMetricsState: State<AppWindowMetrics>?,
    fallbackWidth: Dp,
    fallbackHeight: Dp,
) {
    // Without main metrics there is nothing to restore on cancel, so AppState is never touched.
    val main = appMetricsState?.value ?: return
    // A threshold of 0 would make every width count as wide (width >= 0), so no tracking is done.
    if (main.thresholdDp <= 0) return
    fun update() {
        AppState.isWideScreen = windowMetricsOf(window, main.density, main.thresholdDp, fallbackWidth, fallbackHeight).isWideScreen
    }
    val listener = object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent?) = update()
    }
    // Set once before listening, because componentResized fires only on later size changes.
    update()
    window.addComponentListener(listener)
    try {
        // Never resumes. It waits until the calling coroutine is cancelled, then the finally runs.
        suspendCancellableCoroutine<Unit> { }
    } finally {
        window.removeComponentListener(listener)
        // Reads the main window's state again at cancel time rather than using [main], so a
        // main-window resize in the meantime is honoured.
        AppState.isWideScreen = appMetricsState.value.isWideScreen
    }
}
