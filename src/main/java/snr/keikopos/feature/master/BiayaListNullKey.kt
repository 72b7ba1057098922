/*
 * Key function that ignores its argument and always returns null.
 */
package snr.keikopos.feature.master

object BiayaListNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
