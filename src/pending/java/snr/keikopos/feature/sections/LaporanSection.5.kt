package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.jurnal.JurnalScreen
import snr.keikopos.feature.akuntansi.laporan.BukuBesarScreen
import snr.keikopos.feature.akuntansi.laporan.LabaRugiScreen
import snr.keikopos.feature.akuntansi.laporan.NeracaScreen
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.global.AppState

// Shows the chosen report sub-screen, or the report menu when no sub-screen matches.
// On narrow screens some reports are opened through the navigator instead.
@Composable
fun LaporanSection(
    navigator: Navigator,
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit
) {
    // Null means no sub-screen is open. Any key that the when below does not match also falls
    // through to the report menu.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Every change of the key animates between the menu and the chosen report. A narrow-screen
    // redirect therefore animates briefly before the navigator takes over.
    AnimatedContent(targetState = currentSubScreen) { screen ->
        when (screen) {
            "Rekap Kasir" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    // On narrow screens the report is pushed as its own navigator screen. The
                    // state is then reset to null so this section shows the menu again when the
                    // user returns. Keying the effect on Unit means it runs once each time this
                    // branch enters composition.
                    LaunchedEffect(Unit) {
                        navigator.push(RekapKasirNavScreen())
                        currentSubScreen = null
                    }
                } else {
                    val repo = LocalRepositorySwitcher.current
                    // The view model is remembered only while this branch stays composed. Leaving
                    // the report and reopening it builds a fresh view model.
                    val viewModel = remember { RekapKasirViewModel(sessionManager, repo) }
                    RekapKasirScreen(viewModel = viewModel, onBack = { currentSubScreen = null })
                }
            }
            "Buku Besar", "BukuBesar" -> BukuBesarScreen(onBack = { currentSubScreen = null })
            "Neraca", "NeracaMenu" -> NeracaScreen(onBack = { currentSubScreen = null })
            "Laba Rugi", "LabaRugiMenu" -> LabaRugiScreen(onBack = { currentSubScreen = null })
            "PPN Masukan" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        // On narrow screens the PPN masukan report opens through the navigator.
                        // The flag true selects the masukan report, matching PpnReportType.MASUKAN
                        // in the wide branch.
                        navigator.push(PpnReportNavScreen(showMasukan = true))
                        currentSubScreen = null
                    }
                } else {
                    PpnReportScreen(type = PpnReportType.MASUKAN, onBack = { currentSubScreen = null })
                }
            }
            "PPN Keluaran" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        // The flag false selects the keluaran report, matching
                        // PpnReportType.KELUARAN in the wide branch.
                        navigator.push(PpnReportNavScreen(showMasukan = false))
                        currentSubScreen = null
                    }
                } else {
                    PpnReportScreen(type = PpnReportType.KELUARAN, onBack = { currentSubScreen = null })
                }
            }
            "Diskon Override" -> DiskonOverrideScreen(onBack = { currentSubScreen = null })
            "Void Log" -> VoidLogScreen(onBack = { currentSubScreen = null })
            "Jurnal List", "JurnalList" -> JurnalScreen(onBack = { currentSubScreen = null })
            else -> LaporanMenuContent(sessionManager, onNavigate, remember { { currentSubScreen = it } })
        }
    }
}
