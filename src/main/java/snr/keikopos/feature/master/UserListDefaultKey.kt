/*
 * A key function that returns null for every item, whatever is passed in.
 */
package snr.keikopos.feature.master

object UserListDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
