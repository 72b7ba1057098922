/*
 * Forwards each new date-filter string unchanged to the view model's onDateFilterChange.
 */
package snr.keikopos.feature.transaksi.returbeli

class DateFilterChangeHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onDateFilterChange(p1)
}
