/*
 * A grid key function that ignores its argument and always returns null.
 */
package snr.keikopos.feature.sections

internal object MasterMenuGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
