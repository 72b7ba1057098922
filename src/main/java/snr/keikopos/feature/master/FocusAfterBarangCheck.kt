/*
 * Runs one of two suspending callbacks chosen by the barang kode, then may move focus to the nama
 * field.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

internal suspend fun focusAfterBarangCheck(
    getNum: suspend () -> Unit,
    checkBarang: suspend () -> Unit,
    focusNama: FocusRequester,
    barangDelegate: MutableState<BarangModel>
) {
    if (barangDelegate.value.kode.isEmpty()) {
        getNum()
    } else {
        checkBarang()
    }
    // Focus moves only after the chosen callback finishes, and only when a hardware keyboard is
    // present.
    if (AppState.isHardwareKeyboardAvailable()) {
        focusNama.requestFocus()
    }
}
