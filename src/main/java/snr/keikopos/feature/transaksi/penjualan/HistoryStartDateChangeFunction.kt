/*
 * Passes each start-date string unchanged to the view model's onHistoryStartDateChange.
 */
package snr.keikopos.feature.transaksi.penjualan

internal class HistoryStartDateChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onHistoryStartDateChange(value)
}
