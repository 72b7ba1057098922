package snr.keikopos.feature.transaksi.penjualan

/**
 * Passes each reason string unchanged to the view model's onVoidReasonChange handler.
 */
internal class VoidReasonChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onVoidReasonChange(value)
}
