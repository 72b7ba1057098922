package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.models.CustomerModel

private suspend fun checkCustomerCode(
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    customerItem: MutableState<CustomerModel>
) {
    // An empty code asks for an automatic code; otherwise the entered code is checked against
    // existing customers.
    if (customerItem.value.kode.isEmpty()) getAutoCode()
    else checkExisting()
    // Focus moves only after the awaited call finishes.
    focusNama.requestFocus()
}
