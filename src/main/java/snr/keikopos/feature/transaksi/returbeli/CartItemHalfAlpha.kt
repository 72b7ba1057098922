/*
 * Graphics-layer block that draws whatever it is applied to at half opacity.
 */
package snr.keikopos.feature.transaksi.returbeli

object CartItemHalfAlpha : kotlin.Function1<androidx.compose.ui.graphics.GraphicsLayerScope, kotlin.Unit> {
    override fun invoke(p1: androidx.compose.ui.graphics.GraphicsLayerScope) {
        p1.alpha = 0.5f
        return
    }
}
