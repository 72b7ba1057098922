/*
 * Binds one ReturBeliHeadModel to an optional undelete callback, giving a no-argument action that
 * a restore button can run later.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * When onUndelete is null, invoking this action does nothing and raises no error.
 */
private class UndeleteItemActionNarrow(
    private val onUndelete: ((ReturBeliHeadModel) -> Unit)?,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onUndelete?.invoke(item)
    }
}
