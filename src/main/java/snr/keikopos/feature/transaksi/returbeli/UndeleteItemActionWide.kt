/*
 * Packs a ReturBeliHeadModel and a nullable undelete callback into a no-argument action for a
 * row's restore click.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * A null onUndelete makes invoke a no-op, so a missing handler is silently ignored.
 */
private class UndeleteItemActionWide(
    private val onUndelete: ((ReturBeliHeadModel) -> Unit)?,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onUndelete?.invoke(item)
    }
}
