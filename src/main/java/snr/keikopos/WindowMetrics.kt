package snr.keikopos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import snr.keikopos.desktop.AppWindowMetrics
import snr.keikopos.desktop.windowMetricsOf
import snr.keikopos.global.AppState

/**
 * Re-measures the main window: stores its size and metrics and sets [AppState.isWideScreen]
 * when the width is at least [thresholdDp] dp. Called on the AWT event thread.
 */
internal fun invokeSuspendUpdateMetrics(
    thresholdDp: Int,
    density: Float,
    windowScope: FrameWindowScope,
    appWindowSize: MutableState<DpSize>,
    appWindowMetrics: MutableState<AppWindowMetrics>,
) {
    val window = windowScope.window
    val current = appWindowSize.value
    // The stored size goes in with the window, so windowMetricsOf has the last known size to work
    // from.
    val metrics = windowMetricsOf(window, density, thresholdDp, current.width, current.height)
    // The size is taken from the same metrics that are stored next, so the two states always
    // agree.
    appWindowSize.value = DpSize(metrics.width, metrics.height)
    appWindowMetrics.value = metrics
    // App reads this global to provide localIsWideScreen.
    AppState.isWideScreen = metrics.isWideScreen
}
