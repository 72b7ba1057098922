/*
 * Passes each edited end-date string straight to the view model's onEndDateChange.
 */
package snr.keikopos.feature.transaksi.returbeli

class EndDateChangeHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onEndDateChange(p1)
}
