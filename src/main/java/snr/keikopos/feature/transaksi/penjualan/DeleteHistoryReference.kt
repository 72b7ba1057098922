/*
 * Wraps deleteHistory as a bound one-argument function object: invoke casts the receiver to
 * PenjualanViewModel and forwards the Int, so the receiver must be a non-null PenjualanViewModel.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteHistoryReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanActionKt"), "deleteHistory", "deleteHistory(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;I)V", 1),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).deleteHistory(p1)
    }
}
