/*
 * Binds one ReturBeliHeadModel to an optional delete callback, giving a no-argument action that a
 * click can run later.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * When onDelete is null, invoking this action does nothing and raises no error.
 */
private class DeleteItemActionNarrow(
    private val onDelete: ((ReturBeliHeadModel) -> Unit)?,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
