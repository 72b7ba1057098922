/*
 * Turns a per-item key function into a lookup by list position, returning a non-null key for that
 * index.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

class KeyAtIndex(
    private val key: (ReturJualHeadModel) -> Any,
    private val items: List<ReturJualHeadModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
