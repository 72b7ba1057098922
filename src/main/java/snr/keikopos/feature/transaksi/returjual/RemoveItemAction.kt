/*
 * Action that removes the item at the index captured when it was built.
 */
package snr.keikopos.feature.transaksi.returjual

private class RemoveItemAction(
    private val viewModel: ReturJualViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        viewModel.removeItem(index)
    }
}
