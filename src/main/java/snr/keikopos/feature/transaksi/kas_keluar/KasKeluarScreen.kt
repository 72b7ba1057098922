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
    // "KELUAR" makes the shared KasViewModel work as cash out. The view model is rebuilt only when
    // the repository switcher changes.
    val viewModel = remember(repositorySwitcher) { KasViewModel(repositorySwitcher, sessionManager, "KELUAR") }
    val icons = `ComposableSingletons$KasKeluarScreenKt`
    // The shared cash screen gets its title and the icons in the order KasIcons takes them.
    KasScreenContent(
        viewModel, "Kas Keluar", onBack,
        KasIcons(
            icons.`lambda$-490021007`, icons.`lambda$1908044481`, icons.`lambda$-1485975850`, icons.`lambda$-535556305`,
            icons.`lambda$-171529971`, icons.`lambda$-1619343306`, icons.`lambda$-966093427`
        )
    )
}
