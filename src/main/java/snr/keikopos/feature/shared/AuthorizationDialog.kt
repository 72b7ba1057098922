/*
 * Shows a supervisor-authorisation popup driven entirely by an AuthState and callbacks, and picks
 * the supervisors who may approve. The dialog only reads AuthState. It reports a picked user,
 * typed password, confirm and dismiss back to the caller, which updates the state and checks the
 * password. Users come from supervisorUsers, which loads on the IO dispatcher each time the popup
 * enters composition. supervisorUsers is also used by the settings screen's reset dialog.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission

/** The local users whose access level grants "Editing": those who may authorise for another. */
fun supervisorUsers(db: KeikoDatabase): List<UserEntity> {
    // Levels are collected first and users matched against that set; e.g. if levels A and B grant
    // "Editing", an active user at level C is left out. With no level granting it the list is
    // empty and nobody can be picked.
    val levels = db.hakAksesDao().getAll().filter { hasPermission(it, "Editing") }.map { it.level }.toSet()
    return db.userDao().getActiveUsers().filter { it.level in levels }
}

/**
 * Supervisor authorisation: a supervisor picks their name and enters their password, and the
 * screen's view model checks it in [onConfirm]. Shown while [AuthState.isShowAuthPopup] is set.
 */
@Composable
fun AuthorizationDialog(
    authState: AuthState,
    onUserSelected: (UserEntity) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before remember and LaunchedEffect means a hidden popup holds no state, so the
    // user list is read afresh each time it is shown.
    if (!authState.isShowAuthPopup) return
    val db = LocalRepositorySwitcher.current.repoContext.db
    var users by remember { mutableStateOf(emptyList<UserEntity>()) }
    // Runs once per entry into composition; until the database read returns, the list is empty.
    LaunchedEffect(Unit) { users = withContext(Dispatchers.IO) { supervisorUsers(db) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Otorisasi Supervisor") },
        text = {
            Column {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
                    items(users) { user ->
                        val selected = user.userId == authState.selectedAuthUser?.userId
                        Text(
                            user.userName,
                            modifier = Modifier.fillMaxWidth().clickable { onUserSelected(user) }.padding(8.dp),
                            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Stays disabled until a user is picked; the keyboard's Done key calls onConfirm
                // just as the Otorisasi button does.
                OutlinedTextField(
                    value = authState.authPasswordInput,
                    onValueChange = onPasswordChange,
                    label = { Text("Password") },
                    singleLine = true,
                    enabled = authState.selectedAuthUser != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onConfirm() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The text comes from the caller, e.g. after a wrong password, and is shown under
                // the field until the caller clears it.
                authState.authErrorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = authState.selectedAuthUser != null) { Text("Otorisasi") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
