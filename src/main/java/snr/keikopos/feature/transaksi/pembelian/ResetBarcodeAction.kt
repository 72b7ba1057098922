/*
 * Wraps the view model's post-save barcode reset as a callable action.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class ResetBarcodeAction(private val viewModel: PembelianViewModel) {
    fun run() {
        viewModel.resetBarcodeAfterSave()
    }
}
