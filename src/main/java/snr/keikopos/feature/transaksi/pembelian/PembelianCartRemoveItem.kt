package snr.keikopos.feature.transaksi.pembelian

/** Stable itemRemove lambda capturing the item's original index. */
internal class PembelianCartRemoveItem(
    private val onRemove: (Int) -> Unit,
    private val originalIndex: Int,
) : () -> Unit {

    /**
     * Passes the index fixed at construction; if the list changed since, this may target another
     * item.
     */
    override fun invoke() {
        onRemove(originalIndex)
    }
}
