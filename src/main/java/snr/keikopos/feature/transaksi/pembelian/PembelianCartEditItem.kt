package snr.keikopos.feature.transaksi.pembelian

/** Stable itemEdit lambda capturing the item's original index. */
internal class PembelianCartEditItem(
    private val onEdit: (Int) -> Unit,
    private val originalIndex: Int,
) : () -> Unit {

    /**
     * Passes the index fixed at construction, not the item's current position in the visible list.
     */
    override fun invoke() {
        onEdit(originalIndex)
    }
}
