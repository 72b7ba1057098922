package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

private suspend fun showLokasiSavedSnackbar(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) {
    val message = if (isEdit.value) "Data berhasil diupdate" else "Data berhasil disimpan"
    snackbarHostState.showSnackbar(message)
}
