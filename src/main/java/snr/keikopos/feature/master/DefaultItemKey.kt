/*
 * Maps every item, including null, to a null key.
 */
package snr.keikopos.feature.master

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
