/*
 * Wraps ReturBeliViewModel.onSatuanChange as a (String) -> Unit, so an input's onValueChange can
 * take the instance directly.
 */
package snr.keikopos.feature.transaksi.returbeli

/**
 * Same forwarding as SatuanChangeHandlerWide, for a second input field.
 */
class SatuanChangeHandlerNarrow(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onSatuanChange(p1)
}
