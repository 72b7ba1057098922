package snr.keikopos.feature.transaksi.pembelian

/** Maps a list index to the key of the item at that index. */
class ItemsKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be within items; otherwise indexing throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
