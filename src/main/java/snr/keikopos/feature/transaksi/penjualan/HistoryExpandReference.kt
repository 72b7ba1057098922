package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to loadHistoryDetail; the signature string must stay in step with that function's
 * parameters for reflection to agree.
 */
internal class HistoryExpandReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanActionKt"), "loadHistoryDetail", "loadHistoryDetail(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;Ljava/lang/String;)V", 1),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).loadHistoryDetail(p1)
    }
}
