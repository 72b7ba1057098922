/*
 * Wraps onHistorySearchCategoryChange as a bound one-argument function object; invoke casts the
 * receiver to PenjualanViewModel and passes the String through, and Class.forName throws at
 * construction if the owner class is absent.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HistorySearchCategoryChangeReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Class.forName("snr.keikopos.feature.transaksi.penjualan.PenjualanActionKt"), "onHistorySearchCategoryChange", "onHistorySearchCategoryChange(Lsnr/keikopos/feature/transaksi/penjualan/PenjualanViewModel;Ljava/lang/String;)V", 1),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel).onHistorySearchCategoryChange(p1)
    }
}
