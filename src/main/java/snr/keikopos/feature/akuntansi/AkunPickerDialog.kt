/*
 * Shows a searchable list of accounts in an alert dialog and reports the tapped account through
 * onPick. The search term lives only inside the dialog; the filtered list is recomputed from it
 * and drawn as rows of code, name and optional header name.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.AkunModel

/** Picks one of [akunList], searched by code, name or header name. */
@Composable
fun AkunPickerDialog(akunList: List<AkunModel>, onDismiss: () -> Unit, onPick: (AkunModel) -> Unit, title: String = "Pilih Akun") {
    var term by remember { mutableStateOf("") }
    // Recomputed only when the list or the term changes. An empty term keeps every account, since
    // any string contains the empty string. Otherwise the term may appear anywhere in the code,
    // name or header name, ignoring case, so "kas" matches "Kas Kecil".
    val shown = remember(akunList, term) {
        akunList.filter { a -> listOf(a.kode, a.nama, a.namaHeader.orEmpty()).any { it.contains(term, ignoreCase = true) } }
    }
    // confirmButton is empty, so tapping a row is the only way to choose. The dialog does not
    // close itself, which leaves closing to onPick or onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                CommonCompactOutlinedInput(
                    value = term, onValueChange = { term = it }, placeholder = "Cari kode / nama akun",
                    modifier = Modifier.fillMaxWidth(), leadingIcon = { Icon(Icons.Default.Search, null) }
                )
                // Capped at 420dp tall, so long lists scroll inside the dialog.
                LazyColumn(Modifier.heightIn(max = 420.dp).padding(top = 8.dp)) {
                    // Rows are keyed by kode, so codes must be unique within akunList; Compose
                    // rejects duplicate keys.
                    items(shown, key = { it.kode }) { a ->
                        Column(Modifier.fillMaxWidth().clickable { onPick(a) }.padding(vertical = 6.dp)) {
                            Text("${a.kode}  ${a.nama}", fontWeight = FontWeight.SemiBold)
                            a.namaHeader?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } }
    )
}
