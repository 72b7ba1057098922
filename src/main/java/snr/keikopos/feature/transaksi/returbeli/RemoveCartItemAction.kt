/*
 * Click action that removes the cart item at the index captured at construction.
 */
package snr.keikopos.feature.transaksi.returbeli

class RemoveCartItemAction(private val viewModel: ReturBeliViewModel, private val index: Int) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() : kotlin.Unit = viewModel.removeItem(index)
}
