/*
 * Forwards each new start date unchanged to the view model.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class StartDateChangeHandler(private val viewModel: PembelianViewModel) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.onStartDateChange(date)
    }
}
