package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.SupplierModel

internal class SupplierListItemTap(
    private val item: SupplierModel,
    private val supplierItemState: MutableState<SupplierModel>,
    private val isEditState: MutableState<Boolean>,
    private val isWideScreenState: State<Boolean>,
    private val showListDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Same steps as SupplierListItemClick: load item, enable edit, close dialog only on narrow
        // screens.
        supplierScreenLambda17(supplierItemState, item)
        supplierScreenLambda20(isEditState, true)
        if (!supplierScreenLambda0(isWideScreenState)) supplierScreenLambda23(showListDialogState, false)
    }
}
