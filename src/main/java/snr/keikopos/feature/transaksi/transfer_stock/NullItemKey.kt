/*
 * A key function that returns null for every item it receives.
 */
package snr.keikopos.feature.transaksi.transfer_stock

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
