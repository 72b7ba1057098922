/*
 * Passes each search term change, unchanged, to the view model's onSearchTermChange.
 */
package snr.keikopos.feature.transaksi.returjual

private class SearchTermChangeHandler(
    private val viewModel: ReturJualViewModel
) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.onSearchTermChange(term)
    }
}
