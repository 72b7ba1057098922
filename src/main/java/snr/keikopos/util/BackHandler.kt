package snr.keikopos.util

import androidx.compose.runtime.Composable
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

/**
 * Runs [onBack] on a back action while [enabled]. On the desktop that is an Esc press which
 * nothing focused in the window consumed; the innermost enabled handler of the window (an open
 * dialog first) gets it.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // While disabled, a back action passes on to the next enabled handler outward.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = enabled,
        onBackCompleted = onBack,
    )
}
