package snr.keikopos.feature.transaksi.pembelian

/** Default contentType for LazyList items(): always null. */
object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * A null content type puts all items in one reuse group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
