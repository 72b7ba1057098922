/*
 * Copies the IAK phone and API key from the UI into sessionManager as they are, then saves each of
 * the ten upsell inputs as the string form of a Double. Each upsell uses the UI text if it parses,
 * otherwise the stored value. isIakSaving marks the work in progress, and iakStatusMsg reports the
 * result. The fields are written one at a time, so if an exception occurs partway, the earlier
 * ones stay updated.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

internal suspend fun SettingScreen.handleSaveIak(
    isIakSaving: MutableState<Boolean>,
    iakPhone: MutableState<String>,
    iakApiKey: MutableState<String>,
    pulsaUpsell: MutableState<String>,
    postpaidUpsell: MutableState<String>,
    plnUpsell: MutableState<String>,
    etollUpsell: MutableState<String>,
    dataUpsell: MutableState<String>,
    gameUpsell: MutableState<String>,
    voucherUpsell: MutableState<String>,
    pgnUpsell: MutableState<String>,
    emeteraiUpsell: MutableState<String>,
    otherUpsell: MutableState<String>,
    iakStatusMsg: MutableState<String>
) {
    // Parses the UI text; if that is not a number, falls back to the persisted value.
    fun toDoubleOrNullPrefer(uiValue: String, persisted: String?): Double? =
        uiValue.unformatNumber().toDoubleOrNull()
            ?: if (persisted.isNullOrBlank()) null else persisted.toDoubleOrNull()

    isIakSaving.value = true
    try {
        // The phone and key are not checked, so blank values are stored as they are.
        sessionManager.iakPhone = iakPhone.value
        sessionManager.iakApiKey = iakApiKey.value
        // Example: if the UI text does not parse and the stored value is "2500", the stored value
        // becomes "2500.0", the Double string form. If neither value parses, or the stored value
        // is blank, the stored string is written back unchanged. The other nine upsells follow the
        // same pattern.
        sessionManager.pulsaUpsell = toDoubleOrNullPrefer(pulsaUpsell.value, sessionManager.pulsaUpsell)
            ?.toString() ?: sessionManager.pulsaUpsell
        sessionManager.postpaidUpsell = toDoubleOrNullPrefer(postpaidUpsell.value, sessionManager.postpaidUpsell)
            ?.toString() ?: sessionManager.postpaidUpsell
        sessionManager.plnUpsell =
            toDoubleOrNullPrefer(plnUpsell.value, sessionManager.plnUpsell)?.toString()
                ?: sessionManager.plnUpsell
        sessionManager.etollUpsell =
            toDoubleOrNullPrefer(etollUpsell.value, sessionManager.etollUpsell)?.toString()
                ?: sessionManager.etollUpsell
        sessionManager.dataUpsell =
            toDoubleOrNullPrefer(dataUpsell.value, sessionManager.dataUpsell)?.toString()
                ?: sessionManager.dataUpsell
        sessionManager.gameUpsell =
            toDoubleOrNullPrefer(gameUpsell.value, sessionManager.gameUpsell)?.toString()
                ?: sessionManager.gameUpsell
        sessionManager.voucherUpsell = toDoubleOrNullPrefer(voucherUpsell.value, sessionManager.voucherUpsell)
            ?.toString() ?: sessionManager.voucherUpsell
        sessionManager.pgnUpsell =
            toDoubleOrNullPrefer(pgnUpsell.value, sessionManager.pgnUpsell)?.toString()
                ?: sessionManager.pgnUpsell
        sessionManager.emeteraiUpsell = toDoubleOrNullPrefer(emeteraiUpsell.value, sessionManager.emeteraiUpsell)
            ?.toString() ?: sessionManager.emeteraiUpsell
        sessionManager.otherUpsell =
            toDoubleOrNullPrefer(otherUpsell.value, sessionManager.otherUpsell)?.toString()
                ?: sessionManager.otherUpsell
        // The success message is shown only after all ten upsell assignments have completed
        // without throwing.
        iakStatusMsg.value = "IAK berhasil disimpan."
    } catch (e: Exception) {
        // Any exception from a sessionManager setter ends the save at that field, and its message
        // is shown here.
        iakStatusMsg.value = "Gagal menyimpan IAK: ${e.message}"
    } finally {
        isIakSaving.value = false
    }
}
