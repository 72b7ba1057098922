package snr.keikopos.feature

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonUiDimens

class MainScreen : Screen {

    /**
     * Composes the optional plan-warning dialog and the Scaffold; the same selectedItem and
     * isWideScreen states go to the top bar, bottom bar and content so all three follow the same
     * selection and width.
     */
    @Composable
    private fun contentWithThemeInner(
        navigator: Navigator,
        showSmallWarning: MutableState<Boolean>,
        warnBarang: MutableIntState,
        warnTransaksi: MutableIntState,
        warnLokasi: MutableIntState,
        isLandscape: Boolean,
        isWideScreen: State<Boolean>,
        appVersion: String,
        selectedItem: State<*>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTime: MutableState<*>,
        isSyncing: State<*>,
        unsyncedCount: State<*>,
        terminalId: MutableState<*>,
        apiCLOUD_VPS: MutableState<*>,
        locationLabel: MutableState<*>,
        userId: MutableState<*>,
        userName: MutableState<*>,
        useNavigationRail: Boolean,
        horizontalPadding: Dp,
        visibleNavigationItems: List<*>
    ) {
        // The dialog sits outside the Scaffold and is composed only while the flag is true;
        // dismissing clears the flag, so it stays hidden until something sets it again.
        if (isSmallWarningShown(showSmallWarning)) {
            // These locals shadow the state parameters with their current int values, read during
            // composition so a change recomposes the dialog.
            val warnBarang = warnBarangValue(warnBarang)
            val warnTransaksi = warnTransaksiValue(warnTransaksi)
            val warnLokasi = warnLokasiValue(warnLokasi)
            SmallPlanWarningDialog(
                warnBarang = warnBarang,
                warnTransaksi = warnTransaksi,
                warnLokasi = warnLokasi,
                onDismiss = { setSmallWarningShown(showSmallWarning, false) },
                onNavigate = { dismissSmallWarningAndNavigate(navigator, showSmallWarning) }
            )
        }
        // The container is transparent so the gradient drawn by CommonGradientBackground shows
        // behind the bars and content.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                contentWithThemeTopBar(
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
                    userName,
                )
            },
            bottomBar = {
                contentWithThemeBottomBar(
                    useNavigationRail,
                    horizontalPadding,
                    visibleNavigationItems,
                    selectedItem,
                )
            },
            containerColor = Color.Transparent
        ) { paddingValues ->
            contentWithThemeContent(
                useNavigationRail,
                visibleNavigationItems,
                isWideScreen,
                selectedItem,
                sessionManager,
                paddingValues
            )
        }
    }

    /**
     * Derives orientation, rail choice and padding from the box constraints and the wide-screen
     * state, then draws the screen over the gradient background.
     */
    @Composable
    private fun BoxWithConstraintsScope.contentWithThemeBox(
        isDesktop: Boolean,
        navigator: Navigator,
        showSmallWarning: MutableState<Boolean>,
        warnBarang: MutableIntState,
        warnTransaksi: MutableIntState,
        warnLokasi: MutableIntState,
        appVersion: String,
        selectedItem: State<*>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTime: MutableState<*>,
        isSyncing: State<*>,
        unsyncedCount: State<*>,
        terminalId: MutableState<*>,
        apiCLOUD_VPS: MutableState<*>,
        locationLabel: MutableState<*>,
        userId: MutableState<*>,
        userName: MutableState<*>,
        visibleNavigationItems: List<*>
    ) {
        // Square constraints (maxWidth == maxHeight) count as portrait; 800dp by 600dp is
        // landscape.
        val isLandscape = maxWidth > maxHeight
        val isWideScreen = AppState.isWideScreenState()
        // Navigation rail on landscape, desktop or wide screens
        val useNavigationRail = isLandscape || isDesktop || isWideScreenValue(isWideScreen)
        // Wide screens get the larger side padding; everything else uses the smallest spacing.
        val horizontalPadding =
            if (isWideScreenValue(isWideScreen)) CommonUiDimens.spacingMd else CommonUiDimens.spacingXXs

        CommonGradientBackground(modifier = Modifier.fillMaxSize()) {
            contentWithThemeInner(
                navigator,
                showSmallWarning,
                warnBarang,
                warnTransaksi,
                warnLokasi,
                isLandscape,
                isWideScreen,
                appVersion,
                selectedItem,
                perusahaanName,
                sessionManager,
                dateTime,
                isSyncing,
                unsyncedCount,
                terminalId,
                apiCLOUD_VPS,
                locationLabel,
                userId,
                userName,
                useNavigationRail,
                horizontalPadding,
                visibleNavigationItems
            )
        }
    }

}
