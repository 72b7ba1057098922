/*
 * Listens to AWT window events and reruns invokeSuspendUpdateMetrics whenever the window is
 * resized or moved. It passes the same threshold, density, window scope and two Compose state
 * holders each time, so the window size and metrics state are refreshed from the window's current
 * geometry.
 */
package snr.keikopos

import androidx.compose.ui.unit.DpSize
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import snr.keikopos.desktop.AppWindowMetrics

class WindowMetricsListener internal constructor(
    private val thresholdDp: Int,
    private val density: Float,
    private val windowScope: FrameWindowScope,
    private val appWindowSize: MutableState<DpSize>,
    private val appWindowMetrics: MutableState<AppWindowMetrics>
) : ComponentAdapter() {
    /**
     * The event argument is not used; each resize triggers a full metrics update.
     */
    override fun componentResized(e: ComponentEvent?) {
        invokeSuspendUpdateMetrics(
            thresholdDp,
            density,
            windowScope,
            appWindowSize,
            appWindowMetrics,
        )
    }

    /**
     * Moves trigger the same update, for example when the window is dragged to another screen.
     */
    override fun componentMoved(e: ComponentEvent?) {
        invokeSuspendUpdateMetrics(
            thresholdDp,
            density,
            windowScope,
            appWindowSize,
            appWindowMetrics,
        )
    }
}
