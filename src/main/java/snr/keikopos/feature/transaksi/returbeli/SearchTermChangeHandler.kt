/*
 * Forwards each search-term edit unchanged to the view model's onSearchTermChange.
 */
package snr.keikopos.feature.transaksi.returbeli

class SearchTermChangeHandler(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onSearchTermChange(p1)
}
