package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.SupplierModel

internal class SupplierListItemClick(
    private val item: SupplierModel,
    private val supplierItemState: MutableState<SupplierModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Loads the tapped item into the form before switching to edit mode.
        supplierScreenLambda17(supplierItemState, item)
        supplierScreenLambda20(isEditState, true)
        // Narrow screens show the list as a dialog, so it is closed after selection; wide screens
        // keep it.
        if (!supplierScreenLambda0(isWideScreenState)) supplierScreenLambda23(showListDialogState, false)
    }
}
