/*
 * Wraps resetTransaction as a bound zero-argument function object owned by the transaction-logic
 * facade class; invoke casts the receiver to PenjualanViewModel and calls it.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetTransactionReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanTransactionLogicKt"), "resetTransaction", "resetTransaction(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;)V", 1),
    Function0<Any?> {
    override fun invoke() {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).resetTransaction()
    }
}
