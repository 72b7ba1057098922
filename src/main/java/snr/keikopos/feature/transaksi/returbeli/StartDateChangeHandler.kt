/*
 * Forwards each edited start-date string unchanged to the view model's onStartDateChange.
 */
package snr.keikopos.feature.transaksi.returbeli

class StartDateChangeHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onStartDateChange(p1)
}
