/*
 * Pairs an item with a click callback; invoking it calls the callback with that item.
 */
package snr.keikopos.feature.shared

import snr.keikopos.models.v_BarangModel

private class ItemClickAction(
    private val onItemClick: (v_BarangModel) -> Unit,
    private val item: v_BarangModel
) : () -> Unit {
    fun onClick() {
        onItemClick(item)
    }

    override fun invoke() {
        onClick()
    }
}
