/*
 * Binds one BeliHeadModel to an optional edit callback, and invoking it does nothing when the
 * callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class EditClick(
    private val onEdit: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel,
) : () -> Unit {
    override fun invoke() { onEdit?.invoke(item) }
}
