/*
 * Builds a list key by calling the key function with an index and its item.
 */
package snr.keikopos.feature.transaksi.returjual

private class IndexedKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
