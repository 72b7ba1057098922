/*
 * Passes each new customer text value on to the view model.
 */
package snr.keikopos.feature.transaksi.returjual

private class OnCustomerChangeHandler(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onCustomerChange(value)
    }
}
