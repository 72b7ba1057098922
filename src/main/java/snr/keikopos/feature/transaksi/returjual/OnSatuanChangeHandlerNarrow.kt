/*
 * Adapter letting a text field's onValueChange call ReturJualViewModel.onSatuanChange through this
 * instance.
 */
package snr.keikopos.feature.transaksi.returjual

/**
 * Forwards the chosen unit text unchanged to the view model.
 */
private class OnSatuanChangeHandlerNarrow(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onSatuanChange(value)
    }
}
