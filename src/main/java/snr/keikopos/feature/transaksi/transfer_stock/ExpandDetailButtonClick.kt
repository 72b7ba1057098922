/*
 * A click handler object that toggles which transfer-stock head row is expanded through shared
 * state, then passes that row's transaction number to a callback.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.MutableState
import snr.keikopos.models.TransferStockHeadModel

/**
 * Same toggle as ExpandRowClick: clearing the id collapses, setting it makes this row the single
 * expanded one.
 */
private class ExpandDetailButtonClick(
    private val isExpanded: Boolean,
    private val item: TransferStockHeadModel,
    private val onExpand: (String) -> Unit,
    private val expandedItemIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedItemIdState.value = if (isExpanded) null else item.id
        // Runs on collapse as well as expand, with the same noTrx.
        onExpand(item.noTrx)
    }
}
