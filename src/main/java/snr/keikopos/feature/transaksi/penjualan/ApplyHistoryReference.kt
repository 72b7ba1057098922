package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

// The owner is the file facade class of the top-level function, which Kotlin source cannot name directly
internal class ApplyHistoryReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanActionKt"), "applyHistory", "applyHistory(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;I)V", 1),
    Function1<Int, Any?> {
    /**
     * Casts the bound receiver back to the view model; a receiver of any other type throws
     * ClassCastException here.
     */
    override fun invoke(p1: Int) {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).applyHistory(p1)
    }
}
