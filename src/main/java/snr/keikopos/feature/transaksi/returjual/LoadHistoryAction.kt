/*
 * Suspending wrapper that asks the view model to load the history.
 */
package snr.keikopos.feature.transaksi.returjual

private suspend fun loadHistoryAction(viewModel: ReturJualViewModel) {
    viewModel.loadHistory()
}
