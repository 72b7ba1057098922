/*
 * Passes each new date filter value on to the view model.
 */
package snr.keikopos.feature.transaksi.returjual

private class OnDateFilterChangeHandler(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onDateFilterChange(value)
    }
}
