/*
 * Passes each end-date string unchanged to the view model's onHistoryEndDateChange.
 */
package snr.keikopos.feature.transaksi.penjualan

internal class HistoryEndDateChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onHistoryEndDateChange(value)
}
