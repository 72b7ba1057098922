/*
 * Packs a ReturJualHeadModel and a nullable delete callback into a no-argument action for a row's
 * delete click.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

/**
 * With a null callback, invoking this does nothing rather than failing.
 */
private class DeleteItemActionWide(
    private val onDelete: ((ReturJualHeadModel) -> Unit)?,
    private val item: ReturJualHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
