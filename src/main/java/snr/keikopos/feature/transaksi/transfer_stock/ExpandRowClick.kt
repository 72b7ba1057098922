/*
 * Toggles which transfer row is expanded and reports the row's transaction number to the expand
 * callback.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.MutableState
import snr.keikopos.models.TransferStockHeadModel

private class ExpandRowClick(
    private val isExpanded: Boolean,
    private val item: TransferStockHeadModel,
    private val onExpand: (String) -> Unit,
    private val expandedItemIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Clicking the expanded row clears the shared id, and any other row replaces it, so only
        // one stays expanded.
        expandedItemIdState.value = if (isExpanded) null else item.id
        onExpand(item.noTrx)
    }
}
