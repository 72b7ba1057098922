/*
 * Wraps editHistory as a bound one-argument function object; invoke casts the stored receiver to
 * PenjualanViewModel and forwards the Int unchanged, so any other receiver fails at call time.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EditHistoryReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanActionKt"), "editHistory", "editHistory(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;I)V", 1),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).editHistory(p1)
    }
}
