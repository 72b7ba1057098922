package snr.keikopos.feature.transaksi.pembelian

/**
 * Default lambda for the cart list items; returns null for every item.
 */
internal object PembelianCartItemsNullKey : (Any?) -> Void? {

    /**
     * Always null regardless of input, so items get no key of their own.
     */
    override fun invoke(item: Any?): Void? = null
}
