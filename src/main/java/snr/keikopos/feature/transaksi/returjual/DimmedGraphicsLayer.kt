/*
 * Graphics-layer block that dims its content by drawing it at half opacity.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.ui.graphics.GraphicsLayerScope

private object DimmedGraphicsLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.5f
    }
}
