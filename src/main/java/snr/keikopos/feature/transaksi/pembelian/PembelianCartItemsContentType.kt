package snr.keikopos.feature.transaksi.pembelian

/** Stable contentType resolver for the visible list. */
internal class PembelianCartItemsContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Indexes the captured list, which must be the same one whose size the layout uses, or an
     * out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
