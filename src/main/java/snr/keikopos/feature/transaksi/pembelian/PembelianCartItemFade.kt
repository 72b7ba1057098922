/*
 * Sets the given graphics layer's alpha to 0.3, so its content draws at thirty percent opacity.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.graphics.GraphicsLayerScope

/** Faded appearance for cart items. */
internal object PembelianCartItemFade : (GraphicsLayerScope) -> Unit {

    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = 0.3f
    }
}
