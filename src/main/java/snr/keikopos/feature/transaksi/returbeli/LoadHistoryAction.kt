/*
 * Suspending helper that awaits the view model's loadHistory, so it must run inside a coroutine.
 */
package snr.keikopos.feature.transaksi.returbeli

suspend fun loadHistoryAction(viewModel: ReturBeliViewModel) : kotlin.Unit {
    viewModel.loadHistory()
}
