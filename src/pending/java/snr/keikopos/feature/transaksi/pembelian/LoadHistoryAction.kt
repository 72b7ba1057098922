/*
 * Calls the view model's loadHistory from a suspend function with a CoroutineScope receiver, so it
 * can be passed wherever such a block is expected, for example to launch.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.CoroutineScope

internal class LoadHistoryAction(
    private val viewModel: PembelianViewModel,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadHistory()
    }
}
