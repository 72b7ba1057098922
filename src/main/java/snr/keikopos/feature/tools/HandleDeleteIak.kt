/*
 * Clears the saved IAK phone and API key, resets all ten upsell settings in sessionManager, and
 * empties the two bound input fields. While it runs, isIakSaving is true, and iakStatusMsg ends
 * with either the success text or the exception message.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

internal suspend fun SettingScreen.handleDeleteIak(
    isIakSaving: MutableState<Boolean>,
    iakPhone: MutableState<String>,
    iakApiKey: MutableState<String>,
    iakStatusMsg: MutableState<String>
) {
    // This is set before the try so that the finally block always clears the flag, even when an
    // assignment throws.
    isIakSaving.value = true
    try {
        iakPhone.value = ""
        iakApiKey.value = ""
        // The credentials are cleared to null, but each upsell field is cleared to an empty
        // string.
        sessionManager.iakPhone = null
        sessionManager.iakApiKey = null
        sessionManager.pulsaUpsell = ""
        sessionManager.postpaidUpsell = ""
        sessionManager.plnUpsell = ""
        sessionManager.etollUpsell = ""
        sessionManager.dataUpsell = ""
        sessionManager.gameUpsell = ""
        sessionManager.voucherUpsell = ""
        sessionManager.pgnUpsell = ""
        sessionManager.emeteraiUpsell = ""
        sessionManager.otherUpsell = ""
        iakStatusMsg.value = "IAK berhasil dihapus."
    } catch (e: Exception) {
        iakStatusMsg.value = "Gagal menghapus IAK: ${e.message}"
    } finally {
        isIakSaving.value = false
    }
}
