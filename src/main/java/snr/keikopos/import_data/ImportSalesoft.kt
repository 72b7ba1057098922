/*
 * Runs the full data import through the reader stored by a successful connect, showing progress as
 * "step current/total" text, then stores the ImportResult on success or an error message on
 * failure.
 */
package snr.keikopos.import_data

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSalesoft(
    isImporting: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    result: MutableState<DataImporter.ImportResult?>,
    reader: MutableState<SqlServerReader?>,
    statusMsg: MutableState<String>
) {
    isImporting.value = true
    errorMsg.value    = null
    result.value      = null
    // Without a reader the import stops here; this return sits outside the try, so isImporting is
    // reset by hand.
    val r = reader.value ?: return run { isImporting.value = false }
    try {
        val imp = DataImporter()
        result.value    = withContext(Dispatchers.IO) {
            imp.runAll(r) { progress ->
                statusMsg.value = "${progress.step} ${progress.current}/${progress.total}"
            }
        }
        statusMsg.value = "IMPORT SELESAI!"
    } catch (e: Exception) {
        errorMsg.value  = "Import gagal: ${e.message}"
        statusMsg.value = ""
    } finally {
        isImporting.value = false
    }
}
