/*
 * Forwards every lokasi string it receives unchanged to the view model's onLokasiChange.
 */
package snr.keikopos.feature.transaksi.pembelian

/** Stable onLokasiChange. */
internal class PembelianLandscapeLokasiChange(
    private val viewModel: PembelianViewModel,
) : (String) -> Unit {

    override fun invoke(lokasi: String) {
        viewModel.onLokasiChange(lokasi)
    }
}
