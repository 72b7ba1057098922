/*
 * Builds the main POS screen as a Voyager screen with two roles: as a splash it restores the
 * session and later pushes the login screen, and as the post-login menu it shows the sections the
 * user's access rights allow. ContentWithTheme gathers session data into Compose state holders and
 * starts long-running effects for the clock, the terminal id, logo decoding and the stock
 * warnings. It then hands every holder down through MainContent, contentWithThemeBox and
 * contentWithThemeInner to a Scaffold. The Scaffold has a top bar, a bottom bar or navigation
 * rail, and an animated section body. The selected section lives in the shared AppState, so menu
 * clicks, the back press and section shortcuts all change the view by writing there. The companion
 * holds the rights filter for the menu and the logout that clears the session before it replaces
 * the back stack.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_shop
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.BuildKonfig
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.sections.DashboardSection
import snr.keikopos.feature.sections.HomeSection
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.feature.sections.ToolsSection
import snr.keikopos.feature.sections.TransaksiSection
import snr.keikopos.global.AppState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.models.HakAksesModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night800
import snr.keikopos.theme.successSoft

/**
 * Voyager screen. Logout replaces it with LoginScreen.
 *
 * As the navigator's first screen ([splash] true) it restores the session and opens LoginScreen
 * after a short wait; [ScreenHome] shows it with [splash] false, as the menu after a user login.
 */
class MainScreen(private val splash: Boolean = true) : Screen {
    /**
     * Voyager calls Content to draw the screen, and all the work is delegated to ContentWithTheme.
     */
    @Composable
    override fun Content() {
        ContentWithTheme()
    }

    @Composable
    fun ContentWithTheme() {
        // currentOrThrow fails when the screen is composed outside a Voyager Navigator, so this
        // screen has to be shown through one.
        val navigator = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
        
        // Deteksi Platform sederhana untuk Layout
        val platformName = snr.keikopos.getPlatform().name.lowercase()
        // The platform name is lowercased before matching, so any name containing "desktop" or
        // "java" counts as desktop; desktop later forces the navigation rail whatever the
        // orientation.
        val isDesktop = platformName.contains("desktop") || platformName.contains("java")

        // The values shown here come from the SessionManager instance returned by getInstance,
        // which logoutUser and the effects below also write.
        val sessionManager = SessionManager.getInstance()

        // Keyed on the session's id, user, rights, role and expiry. A change in any of them
        // cancels the running block and starts it again, which also restarts the splash wait below
        // from zero.
        androidx.compose.runtime.LaunchedEffect(sessionManager.id, sessionManager.userId, sessionManager.currentHakAkses, sessionManager.muType, sessionManager.muExpired) {
            sessionManager.apply {
                fun restore() {
                    try {
                        // The session is restored only when a user id is already present. Any
                        // exception is dropped, so the splash wait and the push to LoginScreen
                        // still run after a failed restore.
                        if (!userId.isNullOrEmpty()) snr.keikopos.db.RepositoryHelper.userRepository.restoreSession(this@apply)
                    } catch (e: Exception) {}
                }
                // The local restore function is called once per launch of this effect, before the
                // splash check.
                restore()
            }

            // As the menu after a user login there is no redirect back to the login screen.
            if (!splash) return@LaunchedEffect

            // Default splash wait in milliseconds before the login screen is pushed.
            var interval = 3000L
            try {
                val repo = snr.keikopos.db.RepositoryHelper.settingRepository
                if (repo != null) {
                    // A missing or non-numeric VERSI_UPDATE value becomes 0. If the stored number
                    // is at least what parseVersionToInt returns for the running APP_VERSION, the
                    // wait drops to one second; for example, stored 120 against a parsed 110 gives
                    // 1000 ms, while stored 100 against 110 keeps 3000 ms.
                    val deftPul = repo.getValueByKey("VERSI_UPDATE")?.toIntOrNull() ?: 0
                    val versiInt = snr.keikopos.init.parseVersionToInt(BuildKonfig.APP_VERSION)
                    if (deftPul >= versiInt) {
                        interval = 1000L // Timer dipercepat karena ada update versi
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }

            // push adds LoginScreen on top of this screen; it does not replace it.
            kotlinx.coroutines.delay(interval)
            navigator.push(snr.keikopos.feature.LoginScreen())
        }
        // The rights are read from the session on each recomposition and serve as the key for the
        // remembered menu list below.
        val currentHakAkses = sessionManager.currentHakAkses

        // The menu list is recomputed only when the rights object changes, not on every
        // recomposition of this screen.
        val items = androidx.compose.runtime.remember(currentHakAkses) { visibleNavigationItems(currentHakAkses) }

        // The selection lives in the global AppState, so it outlives this screen instance;
        // MainContent resets it to Home when the current user may not open it.
        val selectedItemState = snr.keikopos.global.AppState.selectedNavigationItemState

        // Handle Physical Back Button (Android)
        snr.keikopos.util.BackHandler(enabled = selectedItemState.value != NavigationItem.Home) {
            snr.keikopos.global.AppState.selectedNavigationItem = NavigationItem.Home
        }

        // State untuk profil dan jam
        val dataPerusahaan = sessionManager.currentPerusahaan
        // Relaunches when the company object changes. The logo field is Base64 text, and the MIME
        // decoder also accepts it when split into lines. The decoded image is stored on the
        // session so RailHeader can show it, and an empty logo leaves comBitmap unchanged.
        androidx.compose.runtime.LaunchedEffect(dataPerusahaan) {
            if (dataPerusahaan != null) {
                if (dataPerusahaan.logo.isNotEmpty()) {
                    val bytes = java.util.Base64.getMimeDecoder().decode(dataPerusahaan.logo)
                    // makeFromEncoded turns the encoded image bytes into a Skia image, and
                    // toComposeImageBitmap converts that image for Compose drawing.
                    val bitmap = org.jetbrains.skia.Image.makeFromEncoded(bytes)
                    sessionManager.comBitmap = bitmap.toComposeImageBitmap()
                }
            }
        }
        // Falls back to the app name when no company is loaded.
        val perusahaanName = dataPerusahaan?.naPer ?: "KeikoPOS"

        // These three holders take their values at first composition only. The loop below
        // refreshes the terminal id later, while the user id and name keep their first values for
        // the life of this composition.
        val userIdState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.userId ?: "") }
        val userNameState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.userName ?: "") }
        val terminalIdState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.terminalId) }
        
        androidx.compose.runtime.LaunchedEffect(sessionManager.deviceId) {
            while (true) {
                // deviceId is read again on each pass, so a changed id is picked up within 30
                // seconds without the effect restarting. Ids shorter than 3 characters are skipped
                // and the previous terminal id stays.
                val nowFlag = sessionManager.deviceId
                if (nowFlag.isNotEmpty() && nowFlag.length >= 3) {
                    // The derived terminal name is written both to the badge state and back into
                    // the session.
                    val nTerminal = snr.keikopos.init.namaTerminal(nowFlag)
                    terminalIdState.value = nTerminal
                    sessionManager.updateTerminalId(nTerminal)
                }
                kotlinx.coroutines.delay(30000) // Update tiap 30 detik
            }
        }

        val isSyncingState = snr.keikopos.services.BackgroundSyncManager.isSyncing.collectAsState()
        // remember keeps one Flow instance across recompositions, so collection does not restart.
        // The pending badge reads 0 until the flow first emits.
        val unsyncedCountState = androidx.compose.runtime.remember { snr.keikopos.db.RepositoryHelper.syncRepository.getUnsyncedCountFlow() }.collectAsState(initial = 0)
        // Read once: any operation mode other than "STAND_ALONE" shows the CLOUD_VPS badge.
        val branchCloudEnabledState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.operationMode != "STAND_ALONE") }
        val appVersion = snr.keikopos.BuildKonfig.APP_VERSION

        // The location code "TK" is shown as "Toko"; any other code is shown as stored.
        val locationState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.lokasi.let { if (it == "TK") "Toko" else it }) }

        val dateTimeState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(snr.keikopos.global.getCurrentDateTimeString()) }
        // Keyed on Unit, so the clock loop starts once and ticks every second until this
        // composition leaves the screen.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            while (true) {
                dateTimeState.value = snr.keikopos.global.getCurrentDateTimeString()
                kotlinx.coroutines.delay(1000)
            }
        }

        // State untuk Dialog Warning Stok Kecil
        val showSmallWarningState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        // These counters feed SmallPlanWarningDialog. They stay 0 unless the check below or
        // checkSmallTenantLimits writes them.
        val totalWarningBarangState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
        val totalWarningTransaksiState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
        val totalWarningLokasiState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }

        val currentMuType = sessionManager.muType
        
        // Runs for every role except OWNER, ADMIN and SUPERVISOR, including a null role, and runs
        // again whenever the role changes.
        androidx.compose.runtime.LaunchedEffect(currentMuType) {
            if (currentMuType != "OWNER" && currentMuType != "ADMIN" && currentMuType != "SUPERVISOR") {
                val stockRepository = snr.keikopos.db.RepositoryHelper.stockRepository
                try {
                    // The first count is taken for the session's own location and the second with
                    // an empty location argument. Each is stored in its holder only when it is
                    // above 0.
                    val warnBarang = stockRepository.getStockMinimumByLokasi(sessionManager.lokasi)
                    if (warnBarang > 0) {
                        // smallStok is set as soon as each positive count is found, so the flag is
                        // already true if a later query throws.
                        sessionManager.smallStok = true
                        totalWarningBarangState.intValue = warnBarang
                    }

                    val warnLokasi = stockRepository.getStockMinimumByLokasi("")
                    if (warnLokasi > 0) {
                        sessionManager.smallStok = true
                        totalWarningLokasiState.intValue = warnLokasi
                    }

                    // Unpaid purchases: they count for the home notice, not as the small plan's transactions.
                    val warnTransaksi = stockRepository.getTagihanTransaksi(snr.keikopos.global.getTimeNow())
                    if (warnTransaksi > 0) {
                        sessionManager.smallStok = true
                    }

                    // This assignment sets the flag from all three counts together, so it ends
                    // false when every count is 0; for example, 0 items, 2 unpaid purchases and 0
                    // locations gives true.
                    sessionManager.smallStok = warnBarang > 0 || warnTransaksi > 0 || warnLokasi > 0

                } catch (e: Exception) {
                    // Any exception while counting opens the small-plan dialog, showing whatever
                    // counts were stored before the failure.
                    showSmallWarningState.value = true
                }
            }
        }

        // BoxWithConstraints supplies maxWidth and maxHeight. Its scope is passed on so
        // contentWithThemeBox can judge landscape from them.
        BoxWithConstraints() {
            MainContent(
                isDesktop = isDesktop,
                navigator = navigator,
                showSmallWarningState = showSmallWarningState,
                totalWarningBarangState = totalWarningBarangState,
                totalWarningTransaksiState = totalWarningTransaksiState,
                totalWarningLokasiState = totalWarningLokasiState,
                appVersion = appVersion,
                selectedItemState = selectedItemState,
                perusahaanName = perusahaanName,
                sessionManager = sessionManager,
                dateTimeState = dateTimeState,
                isSyncingState = isSyncingState,
                unsyncedCountState = unsyncedCountState,
                terminalIdState = terminalIdState,
                branchCloudEnabledState = branchCloudEnabledState,
                locationState = locationState,
                userIdState = userIdState,
                userNameState = userNameState,
                items = items,
                boxWithConstraintsScope = this
            )
        }
    }

    /**
     * The companion's helpers keep no state of their own; each one reads or writes only the
     * holder, session or navigator it is given.
     */
    companion object {

        // Baca/tulis state UI yang dipakai oleh ContentWithTheme
        private fun isWideScreenValue(isWideScreenState: State<Boolean>): Boolean =
            isWideScreenState.value

        private fun selectedItem(selectedItemState: State<out NavigationItem>): NavigationItem =
            selectedItemState.value

        private fun userId(userIdState: MutableState<String>): String =
            userIdState.value

        private fun setUserId(userIdState: MutableState<String>, value: String) {
            userIdState.value = value
        }

        private fun userName(userNameState: MutableState<String>): String =
            userNameState.value

        private fun setUserName(userNameState: MutableState<String>, value: String) {
            userNameState.value = value
        }

        private fun terminalId(terminalIdState: MutableState<String>): String =
            terminalIdState.value

        private fun setTerminalId(terminalIdState: MutableState<String>, value: String) {
            terminalIdState.value = value
        }

        private fun isSyncing(isSyncingState: State<Boolean>): Boolean =
            isSyncingState.value

        private fun unsyncedCount(unsyncedCountState: State<Int>): Int =
            unsyncedCountState.value

        private fun apiCLOUD_VPS(apiCLOUD_VPSState: MutableState<Boolean>): Boolean =
            apiCLOUD_VPSState.value

        private fun setApiCLOUD_VPS(apiCLOUD_VPSState: MutableState<Boolean>, value: Boolean) {
            apiCLOUD_VPSState.value = value
        }

        private fun locationLabel(locationLabelState: MutableState<String>): String =
            locationLabelState.value

        private fun setLocationLabel(locationLabelState: MutableState<String>, value: String) {
            locationLabelState.value = value
        }

        private fun isSmallWarningShown(showSmallWarningState: MutableState<Boolean>): Boolean =
            showSmallWarningState.value

        private fun setSmallWarningShown(showSmallWarningState: MutableState<Boolean>, value: Boolean) {
            showSmallWarningState.value = value
        }

        private fun warnBarangValue(warnBarangState: MutableIntState): Int =
            warnBarangState.intValue

        private fun setWarnBarang(warnBarangState: MutableIntState, value: Int) {
            warnBarangState.intValue = value
        }

        private fun warnTransaksiValue(warnTransaksiState: MutableIntState): Int =
            warnTransaksiState.intValue

        private fun setWarnTransaksi(warnTransaksiState: MutableIntState, value: Int) {
            warnTransaksiState.intValue = value
        }

        private fun warnLokasiValue(warnLokasiState: MutableIntState): Int =
            warnLokasiState.intValue

        private fun setWarnLokasi(warnLokasiState: MutableIntState, value: Int) {
            warnLokasiState.intValue = value
        }

        // Tutup peringatan lalu buka layar PerusahaanFullScreenBinding
        private fun dismissSmallWarningAndNavigate(navigator: Navigator, showSmallWarningState: MutableState<Boolean>) {
            // The dialog flag is cleared before the push, so the warning is already gone when the
            // user comes back from the company screen.
            setSmallWarningShown(showSmallWarningState, false)
            navigator.push(PerusahaanFullScreenBinding())
        }

        /** The menu entries that [currentHakAkses] allows. */
        internal fun visibleNavigationItems(currentHakAkses: HakAksesModel?): List<NavigationItem> =
            NavigationItem.entries.filter { item ->
                when (item) {
                    // Home and Tools are always listed. Dashboard is never a menu entry and is
                    // reached only from the Laporan section.
                    NavigationItem.Home -> true
                    // A group shows when the rights allow at least one of its menu codes, and with
                    // null rights only Home and Tools remain. For example, rights that grant only
                    // "LStock" give Home, Laporan and Tools, in the enum's declaration order
                    // because filter keeps that order.
                    NavigationItem.MasterData -> {
                        currentHakAkses != null && listOf("Barang", "Jenis", "Customer", "Supplier", "Users", "Akses", "EDC", "Biaya", "Perusahaan", "Lokasi").any { kodeMenu ->
                            snr.keikopos.db.entities.hasPermission(currentHakAkses, kodeMenu)
                        }
                    }
                    NavigationItem.Transaksi -> {
                        currentHakAkses != null && listOf("Penjualan", "Pembelian", "ByOperasional", "KasKeluar", "KasMasuk", "ReturJual", "ReturBeli", "Piutang", "Hutang", "Penggunaan", "Penyesuaian").any { kodeMenu ->
                            snr.keikopos.db.entities.hasPermission(currentHakAkses, kodeMenu)
                        }
                    }
                    NavigationItem.Laporan -> {
                        currentHakAkses != null && listOf("LPenjualan", "LPembelian", "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian", "LCustomer", "LSupplier", "LStock", "LaporanRekapKasir").any { kodeMenu ->
                            snr.keikopos.db.entities.hasPermission(currentHakAkses, kodeMenu)
                        }
                    }
                    NavigationItem.Tools -> true
                    NavigationItem.Dashboard -> false
                }
            }

        /** Signs the user out and goes back to the user login of the same tenant. */
        internal fun logoutUser(sessionManager: SessionManager, navigator: Navigator) {
            // 1. Hapus sesi user yang sedang aktif
            sessionManager.userId = null
            sessionManager.userName = null
            sessionManager.level = null
            sessionManager.keikoToken = null

            // 2. Hapus pilihan "Ingat Saya" dan hak akses
            sessionManager.rememberedUserName = null
            sessionManager.rememberedPassword = null
            sessionManager.rememberMeUser = false
            sessionManager.currentHakAkses = null
            // replaceAll clears the back stack, so back cannot return to this menu. The tenant id
            // is not cleared above and is handed to LoginScreen.
            navigator.replaceAll(LoginScreen(id = sessionManager.id))
        }
    }

    // Header block of the main screen's content column: the app name, version,
    // selected item title, company name and two status badges.
    @Composable
    private fun HeaderContent(
        selectedItem: State<NavigationItem>,
        isWideScreen: State<Boolean>,
        sessionManager: SessionManager,
        appVersion: String,
        perusahaanName: String
    ) {
        // The first row holds the app name, version and selected section title; the second holds
        // the company name and the role and expiry badges.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row (
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed app name comes first, ahead of the version and the section title.
                Text(
                    "KeikoPOS",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    " v$appVersion",
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall
                )
                // The title is read from the state, so the header follows every change to
                // AppState's selection.
                Text(
                    " : ${selectedItem.value.title}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            // Only screens that are not wide add 4dp between the two rows.
            if (!isWideScreen.value) {
                Spacer(modifier = Modifier.height(4.dp))
            }
            Row (
                verticalAlignment = Alignment.CenterVertically
            ){
                Text(
                    perusahaanName,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // Each badge is drawn, together with its spacer, only when the session value is
                // non-null and not blank.
                sessionManager.muType?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(8.dp))
                    BadgeBox(
                        text = it,
                        color = MaterialTheme.colorScheme.secondary,
                        fg = MaterialTheme.colorScheme.onSurface
                    )
                }
                // The expiry text goes through formatDateStringRegional before it is shown.
                sessionManager.muExpired?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(4.dp))
                    BadgeBox(
                        text = formatDateStringRegional(it),
                        color = MaterialTheme.colorScheme.tertiary,
                        fg = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }

    /**
     * Bar atas: judul, lencana status, dan tombol logout.
     * Tinggi tetap 120dp kecuali pada layar lebar dalam posisi landscape.
     */
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    private fun TopBar(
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
        apiCloudVps: MutableState<Boolean>,
        locationLabel: MutableState<String>,
        userId: MutableState<String>,
        userName: MutableState<String>,
    ) {
        // A fixed 120dp height applies unless the screen is both wide and landscape; for example,
        // a wide screen in portrait still gets 120dp.
        TopAppBar(
            modifier =
                if (isWideScreen.value && isLandscape) {
                    Modifier
                } else {
                    Modifier.height(120.dp)
                },
            windowInsets = TopAppBarDefaults.windowInsets,
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            title = {
                TopBarTitle(appVersion, selectedItem, isWideScreen, perusahaanName,   sessionManager )
            },
            actions = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The sync label and spinner appear only while BackgroundSyncManager reports a
                    // running sync.
                    if (isSyncing.value) {
                        Text(
                            text = "Syncing...",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }

                    // The pending badge shows the count of unsynced records and appears only when
                    // that count is above zero.
                    if (unsyncedCount.value > 0) {
                        BadgeBox(
                            text = "${unsyncedCount.value} Pending",
                            color = MaterialTheme.colorScheme.errorContainer,
                            fg = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Spacer(Modifier.width(6.dp))
                    }

                    // The terminal, mode, location, user and clock badges show on wide screens
                    // only; other screens keep just the sync status and logout.
                    if (isWideScreen.value) {
                        // TERMINAL ID
                        if (terminalId.value.isNotBlank()) {
                            BadgeBox(
                                text = "TID: ${terminalId.value}",
                                color = neonAqua,
                                fg = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(Modifier.width(6.dp))
                        }

                        // API MODE
                        BadgeBox(
                            text = if (apiCloudVps.value) "CLOUD_VPS" else "STAND_ALONE",
                            color = if (apiCloudVps.value) successSoft else errorSoft,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(6.dp))

                        // LOCATION
                        BadgeBox(
                            text = " ${locationLabel.value}",
                            color = night800,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(6.dp))

                        // USER
                        val displayUser = if (userId.value.isNotBlank() && userName.value.isNotBlank()) {
                            "${userId.value} - ${userName.value}"
                        } else {
                            // When only one value is present it is shown alone, with the name
                            // tried before the id; both blank gives "User: -", while both present
                            // gives text like "U01 - Ana" from the branch above.
                            userName.value.ifBlank {
                                userId.value.ifBlank { "-" }
                            }
                        }
                        BadgeBox(
                            text = "User: $displayUser",
                            color = MaterialTheme.colorScheme.primary,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(6.dp))

                        // DATE TIME
                        BadgeBox(
                            text = " ${dateTime.value}",
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(15.dp))
                    }

                    // remember, keyed on the session and navigator, keeps the same lambda between
                    // recompositions, so IconButton gets a stable click handler.
                    val handleLogout = remember(sessionManager, navigator) {
                        { logoutUser(sessionManager, navigator) }
                    }

                    // The click logs out at once, with no confirmation step in between.
                    IconButton(onClick = handleLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout", tint = Color.Red)
                    }
                }
            },
        )
    }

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
        apiCLOUD_VPS: MutableState<Boolean>,
        locationLabel: MutableState<String>,
        userId: MutableState<String>,
        userName: MutableState<String>,
    ) {

        // The same height rule as in TopBar, applied here to the gradient strip that wraps it.
        val topAppBarModifier =
            if (isWideScreen.value && isLandscape) Modifier
            else Modifier.height(120.dp)

        // topBarGradient only wraps topBarContent, which forwards every argument to TopBar.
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
        // Color.Unspecified keeps the icon resource's own colours instead of tinting it.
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
        // Items are drawn in the order of the list built by visibleNavigationItems.
        visibleNavigationItems.forEach { item ->
            // Laporan also shows as selected while the dashboard is open
            val selected = if (item == NavigationItem.Laporan) {
                selectedItem.value == item || selectedItem.value == NavigationItem.Dashboard
            } else {
                selectedItem.value == item
            }

            // NavigationBarItem is a RowScope extension, so it is called on the NavigationBar's
            // scope, which is passed in as navigationBar.
            navigationBar.NavigationBarItem(
                selected = selected, colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ), icon = { navigationBarIcon(item) }, onClick = remember(item) {
                    {
                        // onClick is remembered per item. The click only writes AppState, and the
                        // highlight follows from the selection read above.
                        AppState.selectedNavigationItem = item
                    }
                }, label = { navigationBarLabel(item) }
            )
        }
    }

    @Composable
    private fun navigationArea(
        useNavigationRail: Boolean,
        horizontalPadding: Dp,
        visibleNavigationItems: List<NavigationItem>,
        selectedItem: State<NavigationItem>,
    ) {
        // When the rail is in use this draws nothing, which leaves the Scaffold's bottom slot
        // empty.
        if (!useNavigationRail) {
            Box(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(
                    horizontal = horizontalPadding,
                    vertical = CommonUiDimens.spacingXXs
                ), contentAlignment = Alignment.Center
            ) {
                // The outer Box already pads for the system navigation bar, so the NavigationBar's
                // own insets are set to zero to avoid padding twice.
                NavigationBar(
                    containerColor = Color.Transparent,
                    windowInsets = WindowInsets(left = 0, top = 0, right = 0, bottom = 0),
                ) {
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
        // The Scaffold's paddingValues keep the body clear of the top and bottom bars.
        Row(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (useNavigationRail) {
                // The rail shows RailHeader's logo above the menu items.
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    containerColor = Color.Transparent,
                    header = { RailHeader() },
                ) {
                    NavigationRailItems(visibleNavigationItems, isWideScreen, selectedItem)
                }
            }
            // weight(1f) lets the section body take all the width left beside the rail.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .padding(horizontal = CommonUiDimens.spacingMd)
            ) {
                // AnimatedContent keys on the selected item, so each selection change runs
                // sectionTransition from the old section to the new one.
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
        // The dialog is drawn before the Scaffold whenever the warning flag is set, and its counts
        // are read from the holders at that moment.
        if (isSmallWarningShown(showSmallWarning)) {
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
        // The transparent container lets the gradient background from contentWithThemeBox show
        // through.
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
        // Landscape is judged from the box's constraints, not from the device; for example, 900dp
        // by 600dp counts as landscape and gets the rail.
        val isLandscape = maxWidth > maxHeight
        // The wide-screen state comes from AppState. Landscape, desktop or a wide screen each
        // select the rail; otherwise the bottom bar is used.
        val isWideScreen = AppState.isWideScreenState()
        // Navigation rail on landscape, desktop or wide screens
        val useNavigationRail = isLandscape || isDesktop || isWideScreenValue(isWideScreen)
        // Wide screens get the medium side padding around the bottom bar, and all others get the
        // extra-small one.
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

    /**
     * Body of [ContentWithTheme]. As the menu it binds this device to its terminal id, runs the
     * small-plan check and keeps the selection on a section the user may open; then it lays the
     * screen out in [boxWithConstraintsScope].
     */
    @Composable
    private fun MainContent(
        isDesktop: Boolean,
        navigator: Navigator,
        showSmallWarningState: MutableState<Boolean>,
        totalWarningBarangState: MutableIntState,
        totalWarningTransaksiState: MutableIntState,
        totalWarningLokasiState: MutableIntState,
        appVersion: String,
        selectedItemState: State<NavigationItem>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTimeState: MutableState<String>,
        isSyncingState: State<Boolean>,
        unsyncedCountState: State<Int>,
        terminalIdState: MutableState<String>,
        branchCloudEnabledState: MutableState<Boolean>,
        locationState: MutableState<String>,
        userIdState: MutableState<String>,
        userNameState: MutableState<String>,
        items: List<NavigationItem>,
        boxWithConstraintsScope: BoxWithConstraintsScope,
    ) {
        // The device binding, the small-plan check and the selection guard run only in the menu
        // role, never on the splash.
        if (!splash) {
            // Keyed on the session object, so this runs once per composition of the menu: first
            // registerBoundedDevice, then checkSmallTenantLimits with the warning holders.
            LaunchedEffect(sessionManager) {
                registerBoundedDevice(sessionManager, terminalIdState)
                checkSmallTenantLimits(
                    sessionManager,
                    totalWarningBarangState,
                    totalWarningLokasiState,
                    totalWarningTransaksiState,
                    showSmallWarningState
                )
            }
            // A selection left from another user (or a section that lost its rights) falls back
            // to Home. Dashboard belongs to Laporan.
            LaunchedEffect(items, selectedItemState.value) {
                // Reruns when the menu list or the selection changes. For example, with Transaksi
                // selected, a new user whose rights cover none of its menu codes gets a list
                // without Transaksi, so the selection goes back to Home.
                val selected = selectedItemState.value
                val allowed = selected in items || (selected == NavigationItem.Dashboard && NavigationItem.Laporan in items)
                if (!allowed) AppState.selectedNavigationItem = NavigationItem.Home
            }
        }
        // contentWithThemeBox is an extension on BoxWithConstraintsScope, so it is called inside
        // the scope received from ContentWithTheme.
        with(boxWithConstraintsScope) {
            contentWithThemeBox(
                isDesktop,
                navigator,
                showSmallWarningState,
                totalWarningBarangState,
                totalWarningTransaksiState,
                totalWarningLokasiState,
                appVersion,
                selectedItemState,
                perusahaanName,
                sessionManager,
                dateTimeState,
                isSyncingState,
                unsyncedCountState,
                terminalIdState,
                branchCloudEnabledState,
                locationState,
                userIdState,
                userNameState,
                items
            )
        }
    }

    // The contentWithTheme* pieces receive the states untyped; these give them back their types.
    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun contentWithThemeTopBar(
        isLandscape: Boolean,
        isWideScreen: State<Boolean>,
        appVersion: String,
        selectedItem: State<*>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTime: MutableState<*>,
        navigator: Navigator,
        isSyncing: State<*>,
        unsyncedCount: State<*>,
        terminalId: MutableState<*>,
        apiCLOUD_VPS: MutableState<*>,
        locationLabel: MutableState<*>,
        userId: MutableState<*>,
        userName: MutableState<*>,
    ) {
        // The casts match the typed holders that ContentWithTheme creates. Because the casts are
        // unchecked, a holder of another type would fail only when its value is first read, not at
        // the cast.
        topBarGradient(
            isLandscape,
            isWideScreen,
            appVersion,
            selectedItem as State<NavigationItem>,
            perusahaanName,
            sessionManager,
            dateTime as MutableState<String>,
            navigator,
            isSyncing as State<Boolean>,
            unsyncedCount as State<Int>,
            terminalId as MutableState<String>,
            apiCLOUD_VPS as MutableState<Boolean>,
            locationLabel as MutableState<String>,
            userId as MutableState<String>,
            userName as MutableState<String>,
        )
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun contentWithThemeBottomBar(
        useNavigationRail: Boolean,
        horizontalPadding: Dp,
        visibleNavigationItems: List<*>,
        selectedItem: State<*>,
    ) {
        // filterIsInstance keeps only the NavigationItem elements, in their original order.
        navigationArea(
            useNavigationRail,
            horizontalPadding,
            visibleNavigationItems.filterIsInstance<NavigationItem>(),
            selectedItem as State<NavigationItem>,
        )
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun contentWithThemeContent(
        useNavigationRail: Boolean,
        visibleNavigationItems: List<*>,
        isWideScreen: State<Boolean>,
        selectedItem: State<*>,
        sessionManager: SessionManager,
        paddingValues: PaddingValues,
    ) {
        // Same type recovery as in the top and bottom bar wrappers, done before calling content.
        content(
            useNavigationRail,
            visibleNavigationItems.filterIsInstance<NavigationItem>(),
            isWideScreen,
            selectedItem as State<NavigationItem>,
            sessionManager,
            paddingValues,
        )
    }

    /** The top bar inside the gradient strip of [topBarGradient]. */
    @Composable
    private fun topBarContent(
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
        apiCLOUD_VPS: MutableState<Boolean>,
        locationLabel: MutableState<String>,
        userId: MutableState<String>,
        userName: MutableState<String>,
    ) {
        // Forwards every argument unchanged to TopBar.
        TopBar(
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
    }

    @Composable
    private fun TopBarTitle(
        appVersion: String,
        selectedItem: State<NavigationItem>,
        isWideScreen: State<Boolean>,
        perusahaanName: String,
        sessionManager: SessionManager,
    ) {
        // The title slot delegates to HeaderContent, whose parameters come in a different order
        // from this function's own.
        HeaderContent(selectedItem, isWideScreen, sessionManager, appVersion, perusahaanName)
    }

    /** Top of the navigation rail: the company logo once decoded, else the app's shop mark. */
    @Composable
    private fun RailHeader() {
        val sessionManager = SessionManager.getInstance()
        // ContentWithTheme decodes the logo in an effect after the first frame, so it is picked up
        // here a moment later.
        val logo by produceState(sessionManager.comBitmap) {
            // Polls at most 10 times, 300 ms apart, which is about 3 seconds in all. It stops
            // early once a bitmap is present or the company has no logo; for example, a logo
            // decoded 500 ms after start is picked up on the second poll, at 600 ms.
            repeat(10) {
                if (value != null || sessionManager.currentPerusahaan?.logo.isNullOrEmpty()) return@produceState
                // Each pass waits 300 ms and then reads comBitmap from the session again.
                delay(300)
                value = sessionManager.comBitmap
            }
        }
        Box(modifier = Modifier.padding(vertical = CommonUiDimens.spacingSm), contentAlignment = Alignment.Center) {
            val bitmap = logo
            // Without a decoded logo the shop icon is drawn at 40dp, in place of the 48dp rounded
            // logo.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Logo",
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(CommonUiDimens.cornerSm))
                )
            } else {
                Icon(
                    painterResource(Res.drawable.ic_shop),
                    contentDescription = "KeikoPOS",
                    tint = Color.Unspecified,
                    modifier = Modifier.size(40.dp)
                )
            }
        }
    }

    @Composable
    private fun NavigationRailItems(
        visibleNavigationItems: List<NavigationItem>,
        isWideScreen: State<Boolean>,
        selectedItem: State<NavigationItem>,
    ) {
        // Uses the same selection rule as the bottom bar, so Laporan stays highlighted while
        // Dashboard is open.
        visibleNavigationItems.forEach { item ->
            NavigationRailItem(
                // Laporan also shows as selected while the dashboard is open
                selected = if (item == NavigationItem.Laporan) {
                    selectedItem.value == item || selectedItem.value == NavigationItem.Dashboard
                } else {
                    selectedItem.value == item
                },
                onClick = { AppState.selectedNavigationItem = item },
                icon = { navigationRailIcon(item) },
                label = { navigationRailLabel(item) },
                modifier = if (isWideScreen.value) Modifier.padding(vertical = 8.dp) else Modifier,
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                ),
            )
        }
    }

    /**
     * Wide screens slide sections vertically and others horizontally, both over 400 ms with a
     * fade. The new section starts a quarter of its size away and the old one leaves by a quarter
     * the other way; for example, with an 800px height the incoming section starts 200px below.
     */
    private fun AnimatedContentTransitionScope<NavigationItem>.sectionTransition(): ContentTransform =
        if (AppState.isWideScreen) {
            slideInVertically(tween(400)) { it / 4 } + fadeIn(tween(400)) togetherWith
                    slideOutVertically(tween(400)) { -it / 4 } + fadeOut(tween(400))
        } else {
            slideInHorizontally(tween(400)) { it / 4 } + fadeIn(tween(400)) togetherWith
                    slideOutHorizontally(tween(400)) { -it / 4 } + fadeOut(tween(400))
        }

    /** The selected section. The menu offers only the sections the user's rights allow. */
    @Composable
    private fun SectionContent(sessionManager: SessionManager, targetItem: NavigationItem) {
        // Every NavigationItem has a branch, so the when stays exhaustive, and a new enum entry
        // needs a branch here.
        when (targetItem) {
            // Home's shortcuts navigate by writing AppState, which the menu's selectedItem follows.
            NavigationItem.Home -> HomeSection(sessionManager = sessionManager){ AppState.selectedNavigationItem = it }
            // Tools gets the session but has no callback to change the selection.
            NavigationItem.Tools -> ToolsSection(sessionManager = sessionManager)
            // Leaving the dashboard selects Laporan again, which matches the menu's highlight
            // while Dashboard is open.
            NavigationItem.Dashboard -> DashboardSection(onBack = { AppState.selectedNavigationItem = NavigationItem.Laporan })
            // The Laporan section gets the current Voyager navigator and can change the selection
            // through its callback.
            NavigationItem.Laporan -> LaporanSection(cafe.adriel.voyager.navigator.LocalNavigator.current!!, sessionManager) { AppState.selectedNavigationItem = it }
            NavigationItem.MasterData -> MasterDataSection(sessionManager)
            NavigationItem.Transaksi -> TransaksiSection(sessionManager)
        }
    }

    /**
     * Small-plan warning: the counts near the plan's limits, with the way to upgrade (Perusahaan)
     * or to stop the warning on this device.
     */
    @Composable
    private fun SmallPlanWarningDialog(
        warnBarang: Int,
        warnTransaksi: Int,
        warnLokasi: Int,
        onDismiss: () -> Unit,
        onNavigate: () -> Unit,
    ) {
        // The limits for the "small" type supply the second number of each pair; for example, 45
        // items against a limit of 50 reads "Barang 45 / 50".
        val limits = TenantLimitService.getLimitsForType("small")
        // Confirm opens the company screen and dismiss only closes. Cancel stores
        // "suppress_small_warning" as "true" through AppSettingService and then closes.
        CommonDialog(
            title = "Batas Paket Small",
            message = "Barang $warnBarang / ${limits.maxItems}, transaksi hari ini $warnTransaksi / " +
                "${limits.maxTransactionsPerDay}, lokasi $warnLokasi / ${limits.maxLocations}. Upgrade di menu Perusahaan.",
            onConfirm = onNavigate,
            onDismiss = onDismiss,
            onCancel = {
                AppSettingService().setItem("suppress_small_warning", "true")
                onDismiss()
            },
            confirmText = "Upgrade",
            dismissText = "Nanti",
            cancelText = "Jangan Ingatkan Lagi",
        )
    }
}
