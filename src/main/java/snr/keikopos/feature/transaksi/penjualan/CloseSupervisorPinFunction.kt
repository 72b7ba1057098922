/*
 * Adapts the held view model's closeSupervisorPin into a no-argument callback.
 */
package snr.keikopos.feature.transaksi.penjualan

internal class CloseSupervisorPinFunction(private val viewModel: PenjualanViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeSupervisorPin()
}
