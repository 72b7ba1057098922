/*
 * A key function that returns null for every item, whatever its value.
 */
package snr.keikopos.feature.master

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
