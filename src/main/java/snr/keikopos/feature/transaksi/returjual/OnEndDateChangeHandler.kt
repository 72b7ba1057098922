/*
 * Passes each new end date text on to the view model.
 */
package snr.keikopos.feature.transaksi.returjual

private class OnEndDateChangeHandler(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEndDateChange(value)
    }
}
