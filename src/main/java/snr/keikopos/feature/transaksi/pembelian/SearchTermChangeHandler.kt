/*
 * Passes each new search text to the view model's onSearchTermChange without changing it.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class SearchTermChangeHandler(
    private val viewModel: PembelianViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.onSearchTermChange(value) }
}
