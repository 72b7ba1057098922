/*
 * Forwards each new supplier string unchanged to the view model's onSupplierChange.
 */
package snr.keikopos.feature.transaksi.returbeli

class SupplierChangeHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onSupplierChange(p1)
}
