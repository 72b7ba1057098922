/*
 * Exposes the view model's loadHistory call as a plain run method.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class LoadHistoryAction(private val viewModel: PembelianViewModel) {
    fun run() {
        viewModel.loadHistory()
    }
}
