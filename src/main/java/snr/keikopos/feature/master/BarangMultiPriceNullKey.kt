package snr.keikopos.feature.master

// Default content type for list items: always null, whatever the item is
object BarangMultiPriceNullKey : (Any?) -> Nothing? {
    /**
     * Returning null keeps every item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
