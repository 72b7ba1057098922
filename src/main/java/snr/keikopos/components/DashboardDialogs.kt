/*
 * Two dashboard AlertDialogs: a single-choice cashier picker and a busy notice. Neither keeps
 * state of its own. The users, the selected id and the syncing flag come from the caller, and
 * every button only invokes a callback.
 */
package snr.keikopos.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.models.UsersModel

/** Picks the cashier whose figures the dashboard shows; [onDismiss] closes it without a choice. */
@Composable
fun UserSelectionDialog(
    users: List<UsersModel>,
    selectedUserId: String?,
    onUserSelected: (UsersModel) -> Unit,
    onDismiss: () -> Unit = {}
) {
    // Both the "Tutup" button and a dismiss request call onDismiss. Choosing a user does not close
    // the dialog here, so the caller must stop showing it inside onUserSelected if that is wanted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
        title = { Text("Pilih Kasir") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The column scrolls, so a long user list still fits. An empty list shows an empty
                // body with only the close button.
                users.forEach { u ->
                    Row(Modifier.fillMaxWidth().clickable { onUserSelected(u) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Clicking the row or the radio both call onUserSelected. A radio is
                        // marked only when its userId equals selectedUserId, so an id that matches
                        // nobody marks none.
                        RadioButton(selected = u.userId == selectedUserId, onClick = { onUserSelected(u) })
                        // For userName "Kasir" and userId "01", the row reads "Kasir (01)".
                        Text("${u.userName} (${u.userId})")
                    }
                }
            }
        }
    )
}

/** A busy dialog while the dashboard loads or syncs; [onRefresh] asks for a new load. */
@Composable
fun KeikoLoadingDialog(isSyncing: Boolean, onRefresh: () -> Unit) {
    // The empty onDismissRequest means clicks outside and back presses do nothing. The dialog
    // disappears only when the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = onRefresh) { Text("Muat Ulang") } },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                Spacer(Modifier.width(16.dp))
                // isSyncing changes only the label; the spinner and the refresh button stay the
                // same in both states.
                Text(if (isSyncing) "Sinkronisasi data..." else "Memuat data...")
            }
            Spacer(Modifier.height(4.dp))
        }
    )
}
