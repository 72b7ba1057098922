/*
 * Hands history loading to the view model and suspends until loadHistory returns.
 */
package snr.keikopos.feature.transaksi.returjual

private suspend fun loadReturJualHistory(viewModel: snr.keikopos.feature.transaksi.returjual.ReturJualViewModel) {
    viewModel.loadHistory()
}
