package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Wrapper Voyager Screen untuk BarangMultiPriceScreen (subpage).
 *
 * @param barangKode Kode barang untuk filter multi-price
 * @param hargaJualDasar Harga jual dasar barang
 */
class BarangMultiPriceFullScreenBinding(
    private val barangKode: String,
    private val hargaJualDasar: Double
) : Screen {
    @Composable
    override fun Content() {
        // Resolved at composition; pop() removes this subpage and returns to the screen below it
        // on the stack.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Both values are fixed when the screen is built, so showing another item means
                // pushing a new instance rather than updating this one.
                BarangMultiPriceScreen(
                    barangKode = barangKode,
                    hargaJualDasar = hargaJualDasar,
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
