/*
 * Binds one BeliHeadModel to an optional undelete callback, and invoking it does nothing when the
 * callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class UndeleteClickAlt(
    private val onUndelete: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel,
) : () -> Unit {
    override fun invoke() { onUndelete?.invoke(item) }
}
