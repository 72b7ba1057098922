/*
 * Forwards each new end date unchanged to the view model.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class EndDateChangeHandler(private val viewModel: PembelianViewModel) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.onEndDateChange(date)
    }
}
