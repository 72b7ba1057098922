package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel

// Small helpers that read and write the Compose state values used by the customer screen.

// ==================================================================================================
// SECTION: CustomerScreen
// ==================================================================================================

private fun getMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value
/**
 * Each setter writes MutableState.value, so reading the value during composition subscribes that
 * code to later writes.
 */
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) { menuExpanded.value = value }
/**
 * Takes a read-only State, so this screen can read the wide-screen flag but has no setter for it.
 */
private fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
private fun getToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun setToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }
private fun getListCustomer(listCustomer: MutableState<List<CustomerModel>>): List<CustomerModel> = listCustomer.value
/**
 * Readers are only notified when a new list is assigned here. Changes made inside the list object
 * after it is stored are not tracked by the state.
 */
private fun setListCustomer(listCustomer: MutableState<List<CustomerModel>>, list: List<CustomerModel>) { listCustomer.value = list }
private fun getFilteredCustomer(filteredCustomer: MutableState<List<CustomerModel>>): List<CustomerModel> = filteredCustomer.value
private fun setFilteredCustomer(filteredCustomer: MutableState<List<CustomerModel>>, list: List<CustomerModel>) { filteredCustomer.value = list }
private fun getSearchText(searchText: MutableState<String>): String = searchText.value
private fun setSearchText(searchText: MutableState<String>, s: String) { searchText.value = s }
private fun getCustomerItem(customerItem: MutableState<CustomerModel>): CustomerModel = customerItem.value
/**
 * The whole model is replaced. Readers only see a change when a new instance is assigned.
 */
private fun setCustomerItem(customerItem: MutableState<CustomerModel>, model: CustomerModel) { customerItem.value = model }
private fun getIsEdit(isEdit: MutableState<Boolean>): Boolean = isEdit.value
private fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun getShowListDialog(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value
private fun setShowListDialog(showListDialog: MutableState<Boolean>, value: Boolean) { showListDialog.value = value }
private fun getShowScanner(showScanner: MutableState<Boolean>): Boolean = showScanner.value
private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean) { showScanner.value = value }
private fun getIsProcessing(isProcessing: MutableState<Boolean>): Boolean = isProcessing.value
private fun setIsProcessing(isProcessing: MutableState<Boolean>, value: Boolean) { isProcessing.value = value }
