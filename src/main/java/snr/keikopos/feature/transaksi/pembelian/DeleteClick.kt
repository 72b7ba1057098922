/*
 * Binds one BeliHeadModel to an optional delete callback, and invoking it does nothing when the
 * callback is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class DeleteClick(
    private val onDelete: ((BeliHeadModel) -> Unit)?,
    private val item: BeliHeadModel,
) : () -> Unit {
    override fun invoke() { onDelete?.invoke(item) }
}
