/*
 * Forwards each edited search term unchanged to the view model.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class SearchTermChangeHandler(private val viewModel: PembelianViewModel) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.onSearchTermChange(term)
    }
}
