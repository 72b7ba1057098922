/*
 * Ignores its argument and returns null for every item.
 */
package snr.keikopos.feature.transaksi.returjual

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
