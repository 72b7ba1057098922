/*
 * Wraps reprintHistory, owned by the transaction-logic facade class, as a bound one-argument
 * function object; invoke casts the receiver to PenjualanViewModel and forwards the Int.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReprintHistoryReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanTransactionLogicKt"), "reprintHistory", "reprintHistory(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;I)V", 1),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).reprintHistory(p1)
    }
}
