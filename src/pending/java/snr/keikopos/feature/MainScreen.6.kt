/*
 * Builds the app's main screen as a Voyager Screen. It picks the sections the current user's role
 * may see and lists them in a navigation rail beside the content on wide screens, or in a modal
 * drawer opened from a top bar on narrow ones. A change of section is animated. Every navigation
 * click writes AppState.selectedNavigationItem. A LaunchedEffect copies that global value into a
 * local state, and the AnimatedContent inside ContentWithTheme switches sections from that local
 * state. Both layouts share one snackbar host state, and the narrow layout opens and closes its
 * drawer through a coroutine scope remembered here.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.UserRole
import snr.keikopos.feature.sections.DashboardSection
import snr.keikopos.feature.sections.HomeSection
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.feature.sections.ToolsSection
import snr.keikopos.feature.sections.TransaksiSection
import snr.keikopos.global.AppState

/**
 * Has no fields of its own; all screen state lives in Content's composition or in AppState.
 */
class MainScreen : Screen {

    /**
     * The opt-in covers the experimental Material 3 TopAppBar used by the narrow layout.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        /* =========================
         * APP STATE
         * ========================= */
        val currentUser = AppState.currentUsers
        // Navigation clicks write only AppState.selectedNavigationItem. This local copy drives the
        // UI and the animation target.
        val selectedNavItemState = remember { mutableStateOf(AppState.selectedNavigationItem) }
        // The effect restarts whenever a recomposition sees a different AppState value, and it
        // copies that value into the local state.
        LaunchedEffect(AppState.selectedNavigationItem) { selectedNavItemState.value = AppState.selectedNavigationItem }
        // selectedItem is the same MutableState object, not a snapshot of its value, so every read
        // of selectedItem.value below follows later changes.
        val selectedItem = selectedNavItemState
        // Only the narrow layout uses the drawer, and it starts closed each time this composition
        // begins.
        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
        // Remembered so pending snackbars survive recomposition; both Scaffolds below use this one
        // instance.
        val snackbarHostState = remember { SnackbarHostState() }
        // Scope tied to this composition. Drawer open and close are suspend calls and are launched
        // in it, so they are cancelled if the screen leaves composition.
        val scope = rememberCoroutineScope()

        /* =========================
         * VISIBLE MENU (ROLE)
         * ========================= */
        val visibleNavigationItems = remember(currentUser) {
            // Filtering NavigationItem.entries keeps the enum's declaration order in the menu. A
            // null user, or any role other than KASIR and ADMIN, gets an empty menu.
            NavigationItem.entries.filter { item ->
                when (currentUser?.role) {
                    // KASIR sees only these four sections, in enum order.
                    UserRole.KASIR ->
                        item in listOf(
                            NavigationItem.Home,
                            NavigationItem.Dashboard,
                            NavigationItem.Transaksi,
                            NavigationItem.Laporan
                        )

                    // ADMIN sees every section.
                    UserRole.ADMIN -> true
                    else -> false
                }
            }
        }

        // This is evaluated once and kept for the life of this composition, so the rail-or-drawer
        // layout does not switch on resize. The transitionSpec below calls AppState.isWideScreen
        // again on every transition.
        val isWideScreen = remember { AppState.isWideScreen }

        // Read once here, so every section inside ContentWithTheme receives the same session
        // manager from the composition local.
        val sessionManager = LocalSessionManager.current
        /* =========================
         * RESPONSIVE CONTENT
         * ========================= */
        @Composable
        fun ContentWithTheme() {
            // AnimatedContent keeps the outgoing section composed until its exit animation ends,
            // so two sections are briefly drawn together on each switch.
            AnimatedContent(
                targetState = selectedItem.value,
                transitionSpec = {
                    if (AppState.isWideScreen) {
                        // On wide screens the new section enters from a quarter of its height
                        // below and the old one leaves a quarter upward. For a height of 800 px
                        // that is +200 px in and -200 px out, with a 400 ms fade and slide.
                        slideInVertically(tween(400)) { it / 4 } + fadeIn(tween(400)) togetherWith
                                slideOutVertically(tween(400)) { -it / 4 } + fadeOut(tween(400))
                    } else {
                        // On narrow screens the same quarter offset is used horizontally. For a
                        // width of 400 px the new section enters from +100 px and the old one
                        // exits to -100 px.
                        slideInHorizontally(tween(400)) { it / 4 } + fadeIn(tween(400)) togetherWith
                                slideOutHorizontally(tween(400)) { -it / 4 } + fadeOut(tween(400))
                    }
                }
            ) { targetItem: NavigationItem ->
                when (targetItem) {
                    // These callbacks navigate by writing AppState, which reaches selectedItem
                    // through the LaunchedEffect above.
                    NavigationItem.Home -> HomeSection(sessionManager = sessionManager){ AppState.selectedNavigationItem = it }
                    // Back from Dashboard goes to Laporan, which fits Laporan staying highlighted
                    // while Dashboard is shown.
                    NavigationItem.Dashboard -> DashboardSection(onBack = { AppState.selectedNavigationItem = NavigationItem.Laporan })
                    NavigationItem.MasterData -> MasterDataSection(sessionManager)
                    NavigationItem.Transaksi -> TransaksiSection(sessionManager)
                    NavigationItem.Tools -> ToolsSection(sessionManager = sessionManager)
                    // The navigator comes from Voyager's composition local and is forced non-null
                    // with !!, so composing this section outside a Navigator throws
                    // NullPointerException.
                    NavigationItem.Laporan -> LaporanSection(cafe.adriel.voyager.navigator.LocalNavigator.current!!, sessionManager) { AppState.selectedNavigationItem = it }
                }
            }
        }

        /* =========================
         * UI
         * ========================= */
        if (isWideScreen) {
            // Wide layout: the rail sits on the left and the Scaffold with the content fills the
            // rest of the row.
            Row(modifier = Modifier.fillMaxSize()) {
            NavigationRail {
                // The column fills the rail's height and centres its items vertically.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center
                ) {
                    // isWideScreen is always true in this branch, so every rail item gets 8 dp of
                    // vertical padding. With an empty item list the rail is blank, but the content
                    // still shows whatever section AppState holds.
                    visibleNavigationItems.forEach { item ->
                        val modifier = if (isWideScreen) Modifier.padding(vertical = 8.dp) else Modifier
                        // A click writes AppState only. The highlight moves once the
                        // LaunchedEffect copies the new value into selectedItem.
                        NavigationRailItem(
                            selected = if (item == NavigationItem.Laporan) {
                                    // Laporan is also marked while Dashboard is shown. Since both
                                    // KASIR and ADMIN have Dashboard in their list, two items are
                                    // highlighted at once in that case.
                                    selectedItem.value == item || selectedItem.value == NavigationItem.Dashboard
                                } else {
                                    selectedItem.value == item
                                },
                            onClick = { AppState.selectedNavigationItem = item },
                            icon = { Icon(item.icon, null) },
                            label = { Text(item.title) },
                            modifier = modifier,
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                indicatorColor = MaterialTheme.colorScheme.primary
                            )
                            ,
                        )
                    }
                }
            }

            // Both layouts use the same snackbarHostState, so snackbars shown through it appear in
            // whichever layout is active.
            Scaffold(
                snackbarHost = { SnackbarHost(snackbarHostState) }
            ) {
                // This layout has no top bar; the rail takes the place of the drawer button and
                // the user title.
                ContentWithTheme()
            }
            }
        } else {
            // Narrow layout: the section list lives in a drawer that slides over the content.
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    ModalDrawerSheet {
                        // Fills the drawer sheet with a 16 dp inset, with the items centred
                        // vertically and aligned to the start.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // isWideScreen is always false in this branch, so each drawer item's
                            // modifier is always the plain Modifier.
                            visibleNavigationItems.forEach { item ->
                                val modifier = if (isWideScreen) Modifier.padding(vertical = 8.dp) else Modifier
                                // Unlike the rail items, drawer items colour selected text with
                                // primary and keep the default indicator colour.
                                NavigationDrawerItem(
                                    label = { Text(item.title) },
                                    selected = if (item == NavigationItem.Laporan) {
                                        // This mirrors the rail rule: Laporan stays highlighted
                                        // while Dashboard is selected.
                                        selectedItem.value == item || selectedItem.value == NavigationItem.Dashboard
                                    } else {
                                        // Every other item is marked only when it is the selected
                                        // section itself.
                                        selectedItem.value == item
                                    },
                                    onClick = {
                                        scope.launch { drawerState.close() }
                                        AppState.selectedNavigationItem = item
                                    },
                                    icon = { Icon(item.icon, null) },
                                    modifier = modifier,
                                    colors = NavigationDrawerItemDefaults.colors(
                                        selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                        selectedTextColor = MaterialTheme.colorScheme.primary,
                                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                )
                            }
                        }
                    }
                }
            ) {
                // Holds the drawer button, the user's display name (or "No User" when no user is
                // set) and the logout action; the empty floatingActionButton slot shows nothing.
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    floatingActionButton = {},
                    topBar = {
                        TopAppBar(
                            title = { Text(currentUser?.displayName ?: "No User") },
                            navigationIcon = {
                                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                    // The drawer button shows the icon of the current section
                                    // rather than a fixed menu icon.
                                    Icon(selectedItem.value.icon, null)
                                }
                            },
                            actions = {
                                IconButton(onClick = { AppState.clearSession() }) {
                                    // Logout goes through AppState.clearSession(). This screen
                                    // does not navigate away by itself.
                                    Icon(Icons.AutoMirrored.Default.ExitToApp, null)
                                }
                            }
                        )
                    }
                ) { innerPadding ->
                    Column(modifier = Modifier.padding(innerPadding)) {
                        // Unlike the wide layout, this layout applies the Scaffold's innerPadding,
                        // so the content starts below the top bar.
                        ContentWithTheme()
                    }
                }
            }
        }
    }
}
