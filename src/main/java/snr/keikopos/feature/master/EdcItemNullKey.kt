/*
 * Gives null for every item, whatever is passed in.
 */
package snr.keikopos.feature.master

object EdcItemNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
