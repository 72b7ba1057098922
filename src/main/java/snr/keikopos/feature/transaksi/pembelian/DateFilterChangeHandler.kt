/*
 * Forwards each new date-filter value unchanged to the view model.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class DateFilterChangeHandler(private val viewModel: PembelianViewModel) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.onDateFilterChange(date)
    }
}
