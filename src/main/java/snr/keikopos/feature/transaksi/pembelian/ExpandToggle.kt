/*
 * Click handler for one purchase row in the standard history layout. It flips the shared expanded
 * id and asks for the row's lines when opening.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BeliHeadModel

/**
 * Toggles one row's expansion; the captured isExpanded is the state at creation, so one instance
 * acts once per recomposition.
 */
internal class ExpandToggle(
    private val isExpanded: Boolean,
    private val key: String,
    private val onExpand: (BeliHeadModel) -> Unit,
    private val item: BeliHeadModel,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    /**
     * HistoryRow builds a new instance on every composition, so each instance carries the
     * isExpanded of that moment.
     */
    override fun invoke() {
        // Collapsing clears the shared id, and expanding replaces it, so at most one row is open.
        expandedId.value = if (isExpanded) null else key
        // onExpand only fires on opening, never on collapse.
        if (!isExpanded) {
            onExpand(item)
        }
    }
}
