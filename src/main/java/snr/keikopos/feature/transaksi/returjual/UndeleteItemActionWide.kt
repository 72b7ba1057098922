/*
 * Packs a ReturJualHeadModel and a nullable undelete callback into a no-argument action for a
 * row's restore button.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

/**
 * With a null callback, invoking this does nothing rather than failing.
 */
private class UndeleteItemActionWide(
    private val onUndelete: ((ReturJualHeadModel) -> Unit)?,
    private val item: ReturJualHeadModel
) : () -> Unit {
    override fun invoke() {
        onUndelete?.invoke(item)
    }
}
