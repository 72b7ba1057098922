/*
 * Passes each new search term on to the view model.
 */
package snr.keikopos.feature.transaksi.returjual

private class OnSearchTermChangeHandler(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onSearchTermChange(value)
    }
}
