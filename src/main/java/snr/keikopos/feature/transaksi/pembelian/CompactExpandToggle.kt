/*
 * Row toggle for the compact history layout, which HistoryRow picks when compact is true. It
 * behaves the same as ExpandToggle.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BeliHeadModel

/**
 * Same toggle as ExpandToggle: a single open row, with onExpand called only when opening.
 */
internal class CompactExpandToggle(
    private val isExpanded: Boolean,
    private val key: String,
    private val onExpand: (BeliHeadModel) -> Unit,
    private val item: BeliHeadModel,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Writing null collapses; writing key collapses any other open row.
        expandedId.value = if (isExpanded) null else key
        // Opening asks the caller to load the row's lines; collapsing loads nothing.
        if (!isExpanded) {
            onExpand(item)
        }
    }
}
