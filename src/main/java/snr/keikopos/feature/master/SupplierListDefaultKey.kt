/*
 * Singleton function that maps every item, null included, to a null key.
 */
package snr.keikopos.feature.master

internal object SupplierListDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
