/*
 * Adapter from a text field's onValueChange to ReturBeliViewModel.onSatuanChange, bound to one
 * view model at construction.
 */
package snr.keikopos.feature.transaksi.returbeli

/**
 * Forwards each edited unit text to onSatuanChange without checking it.
 */
class SatuanChangeHandlerWide(private val viewModel: ReturBeliViewModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) : kotlin.Unit = viewModel.onSatuanChange(p1)
}
