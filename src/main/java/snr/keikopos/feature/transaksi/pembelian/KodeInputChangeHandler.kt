/*
 * Wraps onKodeInputChange as a (String) -> Unit callback, passing each value unchanged.
 */
package snr.keikopos.feature.transaksi.pembelian

class KodeInputChangeHandler(private val viewModel: PembelianViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onKodeInputChange(p1)
    }
}
