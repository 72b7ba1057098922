package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Rekap Kasir screen wrapper.
 * Provides:
 * - Responsive scaling
 * - Common gradient background
 * - Navigator-bound back action
 * - Safe fallback ViewModel construction if none injected
 *
 * @param viewModel Optional preconstructed ViewModel
 */
class RekapKasirFullScreenBinding(
    private val viewModel: RekapKasirViewModel? = null
) : Screen {

    @Composable
    override fun Content() {
        // Throws if no navigator is provided, so this screen must be shown inside a Voyager
        // Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val repositorySwitcher = LocalRepositorySwitcher.current

        // Fallback if ViewModel not injected externally
        val vm = viewModel ?: remember {
            // Built once per composition entry and reused across recompositions; it is not
            // recreated if sessionManager or repositorySwitcher change later, since remember has
            // no keys.
            RekapKasirViewModel(
                sessionManager = sessionManager,
                repositorySwitcher = repositorySwitcher
            )
        }

        ResponsiveScaleBox {
            CommonGradientBackground {
                // remember keyed on navigator keeps the same lambda instance across
                // recompositions, so RekapKasirScreen is not handed a new onBack each time; a new
                // navigator yields a new lambda.
                val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
                RekapKasirScreen(vm, onBack)
            }
        }
    }
}
