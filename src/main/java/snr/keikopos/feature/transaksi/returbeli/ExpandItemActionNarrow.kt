/*
 * Turns a ReturBeliHeadModel and an expand callback into a no-argument click action; noTrx is read
 * at invoke time.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * Hands onExpand the item's noTrx rather than the whole model.
 */
private class ExpandItemActionNarrow(
    private val onExpand: (String) -> Unit,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onExpand(item.noTrx)
    }
}
