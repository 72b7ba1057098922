/*
 * Passes each new kode string straight to the view model's onKodeInputChange, unchanged.
 */
package snr.keikopos.feature.transaksi.pembelian

/** Stable onKodeInputChange. */
internal class PembelianLandscapeKodeInputChange(
    private val viewModel: PembelianViewModel,
) : (String) -> Unit {

    override fun invoke(kode: String) {
        viewModel.onKodeInputChange(kode)
    }
}
