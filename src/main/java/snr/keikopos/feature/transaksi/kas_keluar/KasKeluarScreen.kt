/*
 * Opens the cash-out screen: a KasViewModel built with "KELUAR", the title and this package's
 * seven icons go to the shared KasScreenContent.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager

/** Cash out (Kas Keluar): money taken from the till, with a note and optionally the account it goes to. */
@Composable
fun KasKeluarScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    val viewModel = remember(repositorySwitcher) { KasViewModel(repositorySwitcher, sessionManager, "KELUAR") }
    val icons = KasKeluarScreenIcons
    // KasIcons takes the slots by position, so this order must match its parameter order.
    KasScreenContent(
        viewModel, "Kas Keluar", onBack,
        KasIcons(
            icons.searchIcon, icons.cancelIcon, icons.searchSmallIcon, icons.refreshIcon,
            icons.editIcon, icons.restoreIcon, icons.deleteIcon
        )
    )
}
