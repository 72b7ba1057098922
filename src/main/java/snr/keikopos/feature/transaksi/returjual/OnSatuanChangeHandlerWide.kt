/*
 * Wraps ReturJualViewModel.onSatuanChange as a (String) -> Unit, bound at construction to one view
 * model.
 */
package snr.keikopos.feature.transaksi.returjual

/**
 * Forwards the chosen unit text unchanged to the view model.
 */
private class OnSatuanChangeHandlerWide(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onSatuanChange(value)
    }
}
