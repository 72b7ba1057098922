/*
 * Opens a SQL Server connection from the form's state fields and writes the outcome back into
 * them. It sets isConnecting, builds a config and runs testConnection on the IO dispatcher. The
 * reader is kept and connected is set only when the returned message begins with "OK"; otherwise
 * the reader is closed and the message is shown as an error.
 */
package snr.keikopos.import_data

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectSalesoft(
    isConnecting: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    statusMsg: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    database: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    reader: MutableState<SqlServerReader?>,
    connected: MutableState<Boolean>
) {
    isConnecting.value = true
    errorMsg.value = null
    statusMsg.value = "Menghubungkan..."
    try {
        // A blank or non-numeric port falls back to 1433, so "abc" connects on 1433; the password
        // alone is left untrimmed.
        val cfg = SqlServerConfig(
            host       = host.value.trim(),
            port       = port.value.toIntOrNull() ?: 1433,
            database   = database.value.trim(),
            user       = username.value.trim(),
            password   = password.value
        )
        val r   = SqlServerReader(cfg)
        val msg = withContext(Dispatchers.IO) { r.testConnection() }

        if (msg != null && msg.startsWith("OK")) {
            reader.value    = r
            connected.value = true
            statusMsg.value = msg
        } else {
            r.close()
            errorMsg.value = msg ?: "Gagal terkoneksi"
            statusMsg.value = ""
        }
    } catch (e: Exception) {
        errorMsg.value = "Exception: ${e.message}"
        statusMsg.value = ""
    } finally {
        isConnecting.value = false
    }
}
