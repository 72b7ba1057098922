package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.CustomerModel

/**
 * The whole model is replaced with a changed copy, so readers of the state see a new value.
 */
private fun updateCustomerField(customerItem: MutableState<CustomerModel>, change: CustomerModel.() -> CustomerModel) { writeCustomerItem(customerItem, readCustomerItem(customerItem).change()) }

@Composable
private fun CustomerMenuBox(customerItem: MutableState<CustomerModel>) {
    val menuExpanded = remember { mutableStateOf(false) }
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { setMenuExpanded(menuExpanded, true) }) { }
        DropdownMenu(expanded = isMenuExpanded(menuExpanded), onDismissRequest = { setMenuExpanded(menuExpanded, false) }) {
            CustomerMenuItems(customerItem, menuExpanded)
        }
    }
}

/**
 * Every dot is removed, including a decimal point: "12.500" gives 12500.0, "1.5" gives 15.0, and
 * "12,5" gives 0.0.
 */
private fun onPriceChanged(customerItem: MutableState<CustomerModel>, newText: String) {
    // Thousands separators are stripped before parsing; unparsable input becomes 0.0
    updateCustomerField(customerItem) { copy(saldoAwal = newText.replace(".", "").toDoubleOrNull() ?: 0.0) }
}

private fun focusNpwpOnNext(focusNpwp: FocusRequester, nextKeyboard: KeyboardActionScope) { focusNpwp.requestFocus() }

private fun onCustomerInputChanged(customerItem: MutableState<CustomerModel>, newText: String) {
    updateCustomerField(customerItem) { copy(nama = newText) }
}

private fun onSaveDone(scope: CoroutineScope, saveCustomer: suspend () -> Unit, doneKeyboard: KeyboardActionScope) {
    // The save is launched without waiting, so the keyboard action returns at once.
    scope.launch { saveCustomer() }
}

private fun onTaxChanged(customerItem: MutableState<CustomerModel>, isTax: Boolean) {
    // The tax flag is stored as 1 or 0, not as a Boolean.
    updateCustomerField(customerItem) { copy(nonPoint = if (isTax) 1 else 0) }
}

private fun handleBack(showList: Boolean, focusKode: FocusRequester, onBack: () -> Unit, isEdit: MutableState<Boolean>, customerItem: MutableState<CustomerModel>) {
    if (showList) {
        // Leaving edit mode also clears the form to an empty CustomerModel, so the next entry
        // starts blank. The code field gets focus only when a hardware keyboard is available.
        setIsEdit(isEdit, false); writeCustomerItem(customerItem, CustomerModel("", "", ""))
        if (AppState.isHardwareKeyboardAvailable()) { focusKode.requestFocus() }
    }
    else {
        onBack()
    }
}

@Composable
private fun CustomerSnackbar(toastLevel: MutableState<ToastLevel>, data: SnackbarData) { CustomToastSnackbar(data, readToastLevel(toastLevel)) }
