package snr.keikopos.feature

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.toComposeImageBitmap
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.BuildKonfig
import snr.keikopos.data.SessionManager

class MainScreen() : Screen {
    @Composable
    override fun Content() {
        ContentWithTheme()
    }

    @Composable
    fun ContentWithTheme() {
        val navigator = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
        
        // Deteksi Platform sederhana untuk Layout
        val platformName = snr.keikopos.getPlatform().name.lowercase()
        // The name is lowercased first, so the match ignores case.
        val isDesktop = platformName.contains("desktop") || platformName.contains("java")

        val sessionManager = SessionManager.getInstance()

        // Any change to these session values cancels this effect and starts it again: the session
        // is restored, the timer restarts from zero, and LoginScreen is pushed only once the full
        // delay completes.
        androidx.compose.runtime.LaunchedEffect(sessionManager.id, sessionManager.userId, sessionManager.currentHakAkses, sessionManager.muType, sessionManager.muExpired) {
            sessionManager.apply {
                fun restore() {
                    try {
                        // Restore runs only when a user id exists. Its failures are swallowed so
                        // that the redirect below still happens.
                        if (!userId.isNullOrEmpty()) snr.keikopos.db.RepositoryHelper.userRepository.restoreSession(this@apply)
                    } catch (e: Exception) {}
                }
                restore()
            }

            var interval = 3000L
            try {
                val repo = snr.keikopos.db.RepositoryHelper.settingRepository
                if (repo != null) {
                    // A missing or non-numeric VERSI_UPDATE counts as 0. The interval then stays
                    // at 3000 ms unless the parsed app version is 0 or lower.
                    val deftPul = repo.getValueByKey("VERSI_UPDATE")?.toIntOrNull() ?: 0
                    val versiInt = snr.keikopos.init.parseVersionToInt(BuildKonfig.APP_VERSION)
                    // A stored version equal to or newer than the running build shortens the wait
                    // to 1000 ms. Any exception here keeps 3000 ms.
                    if (deftPul >= versiInt) {
                        interval = 1000L // Timer dipercepat karena ada update versi
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }

            kotlinx.coroutines.delay(interval)
            navigator.push(snr.keikopos.feature.LoginScreen())
        }
        val currentHakAkses = sessionManager.currentHakAkses

        // The menu is rebuilt only when the access rights change. With null rights only Home and
        // Tools are shown, and Dashboard is never shown.
        val items = androidx.compose.runtime.remember(currentHakAkses) {
            NavigationItem.entries.filter { item ->
                when (item) {
                    NavigationItem.Home -> true
                    NavigationItem.MasterData -> {
                        // The group is shown if at least one listed menu code is permitted.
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
        }

        val selectedItemState = snr.keikopos.global.AppState.selectedNavigationItemState

        // Handle Physical Back Button (Android)
        snr.keikopos.util.BackHandler(enabled = selectedItemState.value != NavigationItem.Home) {
            snr.keikopos.global.AppState.selectedNavigationItem = NavigationItem.Home
        }

        // State untuk profil dan jam
        val dataPerusahaan = sessionManager.currentPerusahaan
        androidx.compose.runtime.LaunchedEffect(dataPerusahaan) {
            if (dataPerusahaan != null) {
                if (dataPerusahaan.logo.isNotEmpty()) {
                    // The MIME decoder tolerates line breaks in the stored base64. An empty logo
                    // leaves the current bitmap unchanged.
                    val bytes = java.util.Base64.getMimeDecoder().decode(dataPerusahaan.logo)
                    val bitmap = org.jetbrains.skia.Image.makeFromEncoded(bytes)
                    sessionManager.comBitmap = bitmap.toComposeImageBitmap()
                }
            }
        }
        val perusahaanName = dataPerusahaan?.naPer ?: "KeikoPOS"

        // These values are read once at first composition, so later session changes do not update
        // them.
        val userIdState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.userId ?: "") }
        val userNameState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.userName ?: "") }
        val terminalIdState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.terminalId) }
        
        androidx.compose.runtime.LaunchedEffect(sessionManager.deviceId) {
            while (true) {
                val nowFlag = sessionManager.deviceId
                // Device ids shorter than 3 characters are skipped. The loop re-reads the id on
                // every pass, every 30 s.
                if (nowFlag.isNotEmpty() && nowFlag.length >= 3) {
                    val nTerminal = snr.keikopos.init.namaTerminal(nowFlag)
                    terminalIdState.value = nTerminal
                    sessionManager.updateTerminalId(nTerminal)
                }
                kotlinx.coroutines.delay(30000) // Update tiap 30 detik
            }
        }

        val isSyncingState = snr.keikopos.services.BackgroundSyncManager.isSyncing.collectAsState()
        val unsyncedCountState = androidx.compose.runtime.remember { snr.keikopos.db.RepositoryHelper.syncRepository.getUnsyncedCountFlow() }.collectAsState(initial = 0)
        val branchCloudEnabledState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(true) }
        val appVersion = snr.keikopos.BuildKonfig.APP_VERSION

        // The stored code "TK" is shown as "Toko". Any other code is shown as it is.
        val locationState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.lokasi.let { if (it == "TK") "Toko" else it }) }

        val dateTimeState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(snr.keikopos.global.getCurrentDateTimeString()) }
        // This ticks every second until the screen leaves composition.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            while (true) {
                dateTimeState.value = snr.keikopos.global.getCurrentDateTimeString()
                kotlinx.coroutines.delay(1000)
            }
        }

        // State untuk Dialog Warning Stok Kecil
        val showSmallWarningState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val totalWarningBarangState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
        val totalWarningTransaksiState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
        val totalWarningLokasiState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }

        val currentMuType = sessionManager.muType
        
        androidx.compose.runtime.LaunchedEffect(currentMuType) {
            // Only roles other than OWNER, ADMIN and SUPERVISOR, including a null type, run the
            // stock and billing checks.
            if (currentMuType != "OWNER" && currentMuType != "ADMIN" && currentMuType != "SUPERVISOR") {
                val stockRepository = snr.keikopos.db.RepositoryHelper.stockRepository
                try {
                    val warnBarang = stockRepository.getStockMinimumByLokasi(sessionManager.lokasi)
                    if (warnBarang > 0) {
                        sessionManager.smallStok = true
                        // Counts are written only when positive, so a zero result leaves the value
                        // from an earlier run in place.
                        totalWarningBarangState.intValue = warnBarang
                    }

                    // An empty location is passed here, so this count is kept apart from the
                    // current location's count.
                    val warnLokasi = stockRepository.getStockMinimumByLokasi("")
                    if (warnLokasi > 0) {
                        sessionManager.smallStok = true
                        totalWarningLokasiState.intValue = warnLokasi
                    }

                    val warnTransaksi = stockRepository.getTagihanTransaksi(snr.keikopos.global.getTimeNow())
                    if (warnTransaksi > 0) {
                        sessionManager.smallStok = true
                        totalWarningTransaksiState.intValue = warnTransaksi
                    }

                    // The final flag is recomputed from all three counts and set to false when
                    // every count is zero.
                    sessionManager.smallStok = warnBarang > 0 || warnTransaksi > 0 || warnLokasi > 0

                } catch (e: Exception) {
                    // Only a failed check opens the warning dialog. The counts keep whatever was
                    // already set.
                    showSmallWarningState.value = true
                }
            }
        }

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

}
