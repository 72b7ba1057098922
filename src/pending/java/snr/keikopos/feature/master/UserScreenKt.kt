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
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.models.UsersModel

@Composable
private fun ColumnScope.UserScreenSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    userItem: MutableState<UsersModel>,
    isEdit: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Daftar User",
                style = MaterialTheme.typography.titleLarge
            )
            // Closing only sets the list dialog flag to false; search text, filtered users and the
            // selected item keep their values.
            IconButton(
                onClick = {
                    setShowListDialogValue(showListDialog, false)
                },
                content = {
                    Icon(Icons.Default.Close, "Close")
                }
            )
        }
        Spacer(Modifier.height(16.dp))

        // The list gets the dialog flag so it can close the sheet itself, for example after an
        // item is chosen.
        UserListSection(
            isWideScreen = isWideScreen,
            searchText = searchText,
            filteredUsers = filteredUsers,
            userItem = userItem,
            isEdit = isEdit,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun AddUserButton(
    showListDialog: MutableState<Boolean>
) {
    // The add button opens the same list dialog by setting the flag to true, rather than opening a
    // separate form.
    IconButton(
        onClick = {
            setShowListDialogValue(showListDialog, true)
        },
        content = {
            Icon(Icons.Default.PersonAdd, contentDescription = "Add User")
        }
    )
}

private fun KeyboardActionScope.OnDoneKeyboardAction(
    scope: CoroutineScope,
    focusUserName: androidx.compose.ui.focus.FocusRequester,
    checkExisting: suspend () -> Unit
) {
    // The check runs in a new coroutine, so focus is requested right away without waiting for it
    // to finish; it may still be running after the focus moves.
    scope.launch {
        checkExisting()
    }
    // Focus goes to the user name field whether or not the existing-record check has completed or
    // thrown.
    focusUserName.requestFocus()
}

private fun UpdateUserName(
    userItem: MutableState<UsersModel>,
    it: String
) {
    // The state holds a whole model, so the name is changed by copying it and writing back a new
    // instance rather than by mutating the current one.
    setUserItemValue(
        userItem,
        userItemValue(userItem).copy(name = it)
    )
}
