package snr.keikopos.feature.transaksi.returbeli

class CartItemContentTypeFunction(
    private val items: kotlin.collections.List<kotlin.Any>
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Reads the item only to fail on a bad index; every row gets the same null content type.
     */
    override fun invoke(index: kotlin.Int) : kotlin.Any? {
        items.get(index = index)
        // Cart items share a single, unnamed content type
        return null
    }
}
