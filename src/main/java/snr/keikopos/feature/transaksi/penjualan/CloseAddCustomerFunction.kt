/*
 * Adapts the held view model's closeAddCustomer into a no-argument callback.
 */
package snr.keikopos.feature.transaksi.penjualan

internal class CloseAddCustomerFunction(private val viewModel: PenjualanViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeAddCustomer()
}
