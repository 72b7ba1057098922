package snr.keikopos.feature.transaksi.returbeli

/**
 * Same forwarding as SatuanChangeHandler, for a second input field.
 */
class SatuanChangeHandler2(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onSatuanChange(p1)
}
