package snr.keikopos.feature.master

/**
 * Returns null for every item, so no stable key is supplied.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
