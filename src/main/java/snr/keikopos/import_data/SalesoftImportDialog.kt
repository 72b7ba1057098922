/*
 * Collects SQL Server connection details and runs a two-step flow: connect first, then import. All
 * state lives in remembered MutableStates that are handed as they are to connectSalesoft and
 * importSalesoft, and the dialog only reads them to draw inputs, status, errors and counts. When
 * connected turns true, the inputs lock and the button switches from Hubungkan to Import. The
 * reader kept in state is closed when the dialog leaves composition.
 */
package snr.keikopos.import_data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonUiDimens

/**
 * Import of master data from a Salesoft SQL Server database: connect with the server's address
 * and account, then import; holds the states that [connectSalesoft] and [importSalesoft] take.
 */
@Composable
fun SalesoftImportDialog(onDismiss: () -> Unit) {
    // This scope is cancelled when the dialog leaves composition, so a running connect or import
    // coroutine is cancelled too.
    val scope = rememberCoroutineScope()
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("1433") }
    val database = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The reader stays null until a connection is made and is then shared between the connect and
    // import steps.
    val reader = remember { mutableStateOf<SqlServerReader?>(null) }
    val connected = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val statusMsg = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<DataImporter.ImportResult?>(null) }
    // Keyed on Unit, so this disposal runs once, when the dialog goes away, and closes whichever
    // reader is held at that moment.
    DisposableEffect(Unit) { onDispose { reader.value?.close() } }

    // Back presses and outside taps are ignored while an import runs; the Tutup button is disabled
    // for the same time.
    AlertDialog(
        onDismissRequest = { if (!isImporting.value) onDismiss() },
        title = { Text("Import Data Salesoft") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Locking the fields once connected keeps the shown details equal to those the
                // open reader was made with.
                CommonCompactOutlinedInput(host.value, { host.value = it }, "Host", enabled = !connected.value)
                CommonCompactOutlinedInput(port.value, { port.value = it }, "Port", enabled = !connected.value)
                CommonCompactOutlinedInput(database.value, { database.value = it }, "Database", enabled = !connected.value)
                CommonCompactOutlinedInput(username.value, { username.value = it }, "User", enabled = !connected.value)
                CommonCompactOutlinedInput(
                    password.value, { password.value = it }, "Password", enabled = !connected.value,
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (statusMsg.value.isNotEmpty()) Text(statusMsg.value, style = MaterialTheme.typography.bodySmall)
                errorMsg.value?.let { CommonErrorBanner(it) }
                // The counts appear only after an import has set a result.
                result.value?.let {
                    Text(
                        "Jenis ${it.jenis}, Lokasi ${it.lokasi}, Barang ${it.barang}, Multi harga ${it.barangMultiHarga}, " +
                            "Customer ${it.customer}, Supplier ${it.supplier}, Stok ${it.stock}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            if (!connected.value) {
                // The connection runs in the coroutine scope, so the dialog keeps drawing its
                // loading state while it waits.
                CommonCompactButton(text = "Hubungkan", isLoading = isConnecting.value, onClick = {
                    scope.launch { connectSalesoft(isConnecting, errorMsg, statusMsg, host, port, database, username, password, reader, connected) }
                })
            } else {
                CommonCompactButton(text = "Import", isLoading = isImporting.value, onClick = {
                    scope.launch { importSalesoft(isImporting, errorMsg, result, reader, statusMsg) }
                })
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isImporting.value) { Text("Tutup") } },
    )
}
