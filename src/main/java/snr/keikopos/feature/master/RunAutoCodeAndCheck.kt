/*
 * Prepares the supplier form by fetching an auto code when the supplier's code is empty, otherwise
 * running the existing-code check, then focusing the name field.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import snr.keikopos.models.SupplierModel

suspend fun runAutoCodeAndCheck(
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    supplierItemState: MutableState<SupplierModel>
) {
    if (supplierItemState.value.kode.isEmpty()) {
        getAutoCode()
    } else {
        checkExisting()
    }
    focusNama.requestFocus()
}
