package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCRUDOutlineTextField
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.toProperCase
import snr.keikopos.models.CustomerModel

// ===== CONTENT COMPONENT =====
@Composable
internal fun customerListSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    commonResponsiveSheet: ColumnScope
) {
    Column(
        modifier = Modifier.Companion.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Companion.Start
    ) {
        // Header with a close button is only shown on wide screens
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Companion.CenterVertically
            ) {
                Text("Daftar Customer", style = MaterialTheme.typography.titleLarge)
                // Sets the shared flag to false to close the list from the header.
                IconButton(onClick = { showListDialog.value = false }) {
                }
            }
            // The gap sits inside the wide-screen branch, so on narrow screens the list starts
            // right under the padding.
            Spacer(Modifier.Companion.height(16.dp))
        }
        // Gets the same state holders, so changes made in the list are seen by this sheet.
        customerScreenCustomerListSection(
            isWideScreen, searchText, filteredCustomer, customerItem, isEdit, showListDialog,
            modifier = Modifier.Companion.fillMaxSize()
        )
    }
}

/**
 * Each edit is stored through toProperCase and a copy of the whole model, so the field shows the
 * reformatted name. The code step runs only on the Next action, never while typing.
 */
@Composable
internal fun customerNameField(
    customerItem: MutableState<CustomerModel>,
    namaFocusRequester: FocusRequester,
    scope: CoroutineScope,
    getAutoCode: (String) -> String,
    checkExisting: (String) -> Unit
) {
    // ===== KOMPONEN DASAR =====
    CommonCRUDOutlineTextField(
        value = customerItem.value.nama,
        onValueChange = { name ->
            customerItem.value = customerItem.value.copy(
                nama = name.toProperCase()
            )
        },
        label = "Nama",
        keyboardOptions = KeyboardOptions.Companion.Default.copy(imeAction = ImeAction.Companion.Next),
        keyboardActions = KeyboardActions(onNext = {
            scope.launch {
                // The block is built from the two callbacks and the trailing () runs it at once
                // inside the launched coroutine, so it runs once per Next press.
                customerScreenAutoCodeBlock(getAutoCode, checkExisting, namaFocusRequester, customerItem)()
            }
        }),
        focusRequester = namaFocusRequester
    )
}
