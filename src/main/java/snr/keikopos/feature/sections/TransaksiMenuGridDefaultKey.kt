/*
 * A key function that returns null for every item, whatever its value.
 */
package snr.keikopos.feature.sections

object TransaksiMenuGridDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
