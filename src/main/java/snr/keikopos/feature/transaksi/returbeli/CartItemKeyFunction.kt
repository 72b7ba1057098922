/*
 * Builds each list key by passing an index and the item at that index to the given key function.
 */
package snr.keikopos.feature.transaksi.returbeli

class CartItemKeyFunction(
    private val key: kotlin.Function2<kotlin.Int, kotlin.Any, kotlin.Any>,
    private val items: kotlin.collections.List<kotlin.Any>
) : kotlin.Function1<kotlin.Int, kotlin.Any> {
    override fun invoke(index: kotlin.Int) : kotlin.Any = key.invoke(index, items.get(index = index))
}
