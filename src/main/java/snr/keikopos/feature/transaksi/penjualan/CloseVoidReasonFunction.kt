/*
 * Adapts the held view model's closeVoidReason into a no-argument callback.
 */
package snr.keikopos.feature.transaksi.penjualan

internal class CloseVoidReasonFunction(private val viewModel: PenjualanViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeVoidReason()
}
