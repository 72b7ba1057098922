package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel

// Private helpers of the UserScreen file: text field callbacks, the focus and save
// actions, the level dropdown, the form reset and the toast snackbar host.
// Members used here but declared elsewhere in the file:
//   private fun readExpanded(isExpanded: MutableState<Boolean>): Boolean
//   private fun writeExpanded(isExpanded: MutableState<Boolean>, value: Boolean)
//   private fun toastLevelOf(toastLevel: MutableState<ToastLevel>): ToastLevel
//   private fun hakAksesListOf(listHakAkses: MutableState<List<HakAksesModel>>): List<HakAksesModel>
//   private fun userItemOf(userItem: MutableState<UsersModel>): UsersModel
//   fun setUserItem(userItem: MutableState<UsersModel>, model: UsersModel)
//   fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean)
private fun onTextField4Changed(userItem: MutableState<UsersModel>, text: String) {
    // Only noHP is replaced; the other fields keep their current values.
    setUserItem(userItem, userItemOf(userItem).copy(noHP = text))
}

private fun requestPasswordFocus(focusPassword: FocusRequester, keyboardScope: KeyboardActionScope) {
    // Moves the cursor to the password field as the keyboard action.
    focusPassword.requestFocus()
}

private fun onSaveAction(scope: CoroutineScope, saveUser: suspend () -> Unit, keyboardScope: KeyboardActionScope) {
    // saveUser suspends, so it runs in scope and the keyboard action returns right away.
    scope.launch { saveUser() }
}

private fun onTextField7Changed(userItem: MutableState<UsersModel>, text: String) {
    setUserItem(userItem, userItemOf(userItem).copy(password = text))
}

// The requested state is ignored; the menu simply flips.
private fun toggleExpanded(isExpanded: MutableState<Boolean>, value: Boolean) {
    writeExpanded(isExpanded, !readExpanded(isExpanded))
}

private fun resetUserForm(focusUserID: FocusRequester, isEdit: MutableState<Boolean>, userItem: MutableState<UsersModel>) {
    setIsEdit(isEdit, false)
    // A blank model empties every field of the form at once.
    setUserItem(userItem, UsersModel("", "", "", ""))

    // Focus returns to the user ID field only when a hardware keyboard is present.
    if (AppState.isHardwareKeyboardAvailable()) {
        focusUserID.requestFocus()
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.HakAksesDropdown(
    userItem: MutableState<UsersModel>,
    isExpanded: MutableState<Boolean>,
    listHakAkses: MutableState<List<HakAksesModel>>,
) {
    // Read-only with an empty onValueChange: the level changes only through the menu below. A null
    // level shows as an empty field.
    OutlinedTextField(
        value = userItemOf(userItem).level.orEmpty(),
        onValueChange = {},
        readOnly = true,
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        shape = RoundedCornerShape(12.dp),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = readExpanded(isExpanded)) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
        ),
    )
    ExposedDropdownMenu(
        expanded = readExpanded(isExpanded),
        onDismissRequest = remember { { writeExpanded(isExpanded, false) } },
        content = {
            hakAksesListOf(listHakAkses).forEach { item ->
                val rememberedValue = remember(item) {
                    {
                        // copy replaces only level; user ID, name, phone and password entered so
                        // far are kept.
                        setUserItem(userItem, userItemOf(userItem).copy(level = item.level))
                        // Closes the menu after a pick, so one tap both selects and dismisses.
                        writeExpanded(isExpanded, false)
                    }
                }
                DropdownMenuItem(
                    text = { Text(item.level) },
                    onClick = rememberedValue,
                )
            }
        },
    )
}

@Composable
private fun ToastSnackbar(
    toastLevel: MutableState<ToastLevel>,
    snackbarData: SnackbarData,
) {
    CustomToastSnackbar(snackbarData, toastLevelOf(toastLevel))
}
