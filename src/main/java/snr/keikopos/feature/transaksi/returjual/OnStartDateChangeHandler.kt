/*
 * Passes each new start date text on to the view model.
 */
package snr.keikopos.feature.transaksi.returjual

private class OnStartDateChangeHandler(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onStartDateChange(value)
    }
}
