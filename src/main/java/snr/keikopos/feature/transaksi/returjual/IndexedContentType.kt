package snr.keikopos.feature.transaksi.returjual

/**
 * Supplies no content type, so every item shares one type.
 */
private class IndexedContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no content type is given
        items[index]
        return null
    }
}
