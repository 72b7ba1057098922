package snr.keikopos.feature.transaksi.pembelian

/** Stable item-key resolver for the visible list. */
internal class PembelianCartItemsKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    /**
     * Indexes the captured list; an index outside it throws, so it must match the list given to
     * the layout.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
