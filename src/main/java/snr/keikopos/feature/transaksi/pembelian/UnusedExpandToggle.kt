/*
 * Toggles which row is open through a shared MutableState, and decides from the isExpanded value
 * captured at construction rather than from the state's current value.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BeliHeadModel

internal class UnusedExpandToggle(
    private val isExpanded: Boolean,
    private val key: String,
    private val onExpand: (BeliHeadModel) -> Unit,
    private val item: BeliHeadModel,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // For example, with isExpanded false and key "A" the state becomes "A", and with
        // isExpanded true it becomes null.
        expandedId.value = if (isExpanded) null else key
        // onExpand runs only on opening, so closing a row calls nothing.
        if (!isExpanded) {
            onExpand(item)
        }
    }
}
