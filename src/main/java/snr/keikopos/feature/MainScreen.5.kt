package snr.keikopos.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens

class MainScreen : Screen {
    @Composable
    private fun topBarGradient(
        isLandscape: Boolean,
        isWideScreen: State<Boolean>,
        appVersion: String,
        selectedItem: State<NavigationItem>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTime: MutableState<String>,
        navigator: Navigator,
        isSyncing: State<Boolean>,
        unsyncedCount: State<Int>,
        terminalId: MutableState<String>,
        apiCLOUD_VPS: MutableState<String>,
        locationLabel: MutableState<String>,
        userId: MutableState<String>,
        userName: MutableState<String>,
    ) {

        // Wide landscape lets the bar take its content's height; every other layout pins it to
        // 120dp.
        val topAppBarModifier =
            if (isWideScreen.value && isLandscape) Modifier
            else Modifier.height(120.dp)

        CommonTopBarGradient(modifier = topAppBarModifier, title = {
            topBarContent(
                isLandscape,
                isWideScreen,
                appVersion,
                selectedItem,
                perusahaanName,
                sessionManager,
                dateTime,
                navigator,
                isSyncing,
                unsyncedCount,
                terminalId,
                apiCLOUD_VPS,
                locationLabel,
                userId,
                userName
            )
        })
    }

    @Composable
    private fun RowScope.navigationBarIcon(item: NavigationItem) {
        Icon(
            painterResource(item.icon),
            contentDescription = item.title,
            tint = Color.Unspecified
        )
    }

    @Composable
    private fun navigationBarLabel(item: NavigationItem) {
        Text(item.title)
    }

    @Composable
    private fun RowScope.navigationItems(
        visibleNavigationItems: List<NavigationItem>,
        selectedItem: State<NavigationItem>,
        navigationBar: RowScope,
    ) {
        visibleNavigationItems.forEach { item ->
            // Laporan also shows as selected while the dashboard is open
            val selected = if (item == NavigationItem.Laporan) {
                // If Dashboard is itself in the visible list and selected, both Dashboard and
                // Laporan are highlighted at once.
                selectedItem.value == item || selectedItem.value == NavigationItem.Dashboard
            } else {
                selectedItem.value == item
            }

            navigationBar.NavigationBarItem(
                selected = selected, colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ), icon = { navigationBarIcon(item) }, onClick = remember(item) {
                    {
                        AppState.selectedNavigationItem = item
                    }
                }, label = { navigationBarLabel(item) }
            )
        }
    }

    /**
     * Draws only the bottom bar; when useNavigationRail is true it emits nothing, so the rail has
     * to be placed elsewhere.
     */
    @Composable
    private fun navigationArea(
        useNavigationRail: Boolean,
        horizontalPadding: Dp,
        visibleNavigationItems: List<NavigationItem>,
        selectedItem: State<NavigationItem>,
    ) {
        if (!useNavigationRail) {
            Box(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(
                    horizontal = horizontalPadding,
                    vertical = CommonUiDimens.spacingXXs
                ), contentAlignment = Alignment.Center
            ) {
                // The surrounding Box already applies navigationBarsPadding, so the bar's own
                // insets are zeroed; keeping them would add the system bar inset twice.
                NavigationBar(
                    containerColor = Color.Transparent,
                    windowInsets = WindowInsets(left = 0, top = 0, right = 0, bottom = 0),
                ) {
                    // The NavigationBar scope is passed on explicitly because NavigationBarItem is
                    // called on that RowScope rather than on the enclosing one.
                    navigationItems(
                        visibleNavigationItems = visibleNavigationItems, selectedItem = selectedItem, this
                    )
                }
            }
        }
    }

    @Composable
    private fun navigationRailIcon(item: NavigationItem) {
        Icon(
            painterResource(item.icon),
            contentDescription = item.title,
            tint = Color.Unspecified
        )
    }

    @Composable
    private fun navigationRailLabel(item: NavigationItem) {
        Text(item.title)
    }
}
