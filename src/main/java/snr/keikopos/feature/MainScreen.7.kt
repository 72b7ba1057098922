package snr.keikopos.feature

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonUiDimens

class MainScreen : Screen {

    // Scaffold body: an optional navigation rail next to the animated content of the selected section
    @Composable
    private fun content(
        useNavigationRail: Boolean,
        visibleNavigationItems: List<NavigationItem>,
        isWideScreen: State<Boolean>,
        selectedItem: State<NavigationItem>,
        sessionManager: SessionManager,
        paddingValues: PaddingValues,
    ) {
        // Scaffold insets apply once here, so the rail and the content share them.
        Row(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (useNavigationRail) {
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    containerColor = Color.Transparent,
                    header = { RailHeader() },
                ) {
                    NavigationRailItems(visibleNavigationItems, isWideScreen, selectedItem)
                }
            }
            // weight(1f) gives this box only the width the rail leaves over, or the full row when
            // there is no rail.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .padding(horizontal = CommonUiDimens.spacingMd)
            ) {
                // Use targetItem rather than selectedItem.value inside the lambda, so the outgoing
                // section keeps drawing its own content while it animates out. Reading
                // selectedItem.value as the target is what starts a transition on each selection
                // change.
                AnimatedContent(
                    targetState = selectedItem.value,
                    transitionSpec = { sectionTransition() },
                    label = "SectionTransition",
                ) { targetItem ->
                    SectionContent(sessionManager, targetItem)
                }
            }
        }
    }

}
