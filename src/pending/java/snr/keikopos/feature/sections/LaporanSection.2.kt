/*
 * Shows a searchable menu filtered to the report group, and swaps it for an inline sub-screen
 * chosen by one nullable string state. Menu clicks set that state. The back button or the
 * analytics screen's back callback reset it to null, which returns to the menu. Tapping "Laporan"
 * without READ or WRITE permission pushes a separate dashboard screen instead.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.util.BackHandler

// Report section: a menu grid that opens either the report or the analytics sub-screen.
@Composable
fun LaporanSection(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit
) {
    // Null means the menu is shown; any other value must exactly match a title in the when below,
    // or nothing renders.
    val currentSubScreen = remember { mutableStateOf<String?>(null) }

    // Handle Android back button
    BackHandler(enabled = currentSubScreen.value != null) {
        currentSubScreen.value = null
    }

    // Read during composition because the click lambda cannot call composable accessors;
    // currentOrThrow throws if no Voyager navigator is provided above.
    val navigator = LocalNavigator.currentOrThrow
    
    AnimatedContent(
        targetState = currentSubScreen.value,
        label = "LaporanNav"
    ) { target ->
        when (target) {
            "Laporan" -> ReportSection(sessionManager)
            "Grafik Analitik" -> AnalyticsSection(onNavigateBack = { currentSubScreen.value = null })
            null -> {
                MenuGrid(
                    filterGroup = MenuGroup.LAPORAN,
                    enableSearch = true,
                    onNavigate = onNavigate,
                    onItemClick = { item ->
                        if (item.title == "Laporan") {
                            // Either permission opens the inline report; lacking both falls back
                            // to the pushed dashboard.
                            if (sessionManager.isAuthorized("Laporan", "READ") || sessionManager.isAuthorized("Laporan", "WRITE")) {
                                currentSubScreen.value = "Laporan"
                            } else {
                                // This goes on the navigator stack, so the back press pops that
                                // screen and leaves currentSubScreen at null.
                                navigator.push(ReportDashboardScreen())
                            }
                        } else if (item.title == "Grafik Analitik") {
                            currentSubScreen.value = "Grafik Analitik"
                        }
                    }
                )
            }
            else -> { }
        }
    }
}
