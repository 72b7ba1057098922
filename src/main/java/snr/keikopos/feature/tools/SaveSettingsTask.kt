/*
 * Runs one save of a settings form whose fields are Compose `MutableState` values held by the
 * caller and read once here. `run` moves through a fixed order of gates: an optional LOCAL_LAN
 * reachability check, then a terminal ID conflict check, then the writes. Any failed gate shows a
 * Danger toast and returns before anything is stored. The writes go to
 * `settingScreen.sessionManager` and a fresh `AppSettingService`, and then
 * `RepositoryHelper.resetSwitcher()` is called. The `isSaving` flag is raised at the start and
 * lowered in `finally`, so the caller sees it cleared on every exit path.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReceiptFormat

/**
 * Saves the settings form: checks the local server connection in LOCAL_LAN mode,
 * rejects a terminal ID already bound to another device, writes all values to the
 * session manager and app settings, and reports the result as a toast.
 */
internal class SaveSettingsTask(
    private val settingScreen: SettingScreen,
    private val isSaving: MutableState<Boolean>,
    private val operationMode: MutableState<String>,
    private val localServerIp: MutableState<String>,
    private val scope: CoroutineScope,
    private val toastLevel: MutableState<ToastLevel>,
    private val snackbarHostState: SnackbarHostState,
    private val terminalId: MutableState<String>,
    private val terminalIdError: MutableState<String?>,
    private val lokasi: MutableState<String>,
    private val themeOption: MutableState<String>,
    private val styleVariant: MutableState<String>,
    private val barcodePrinterName: MutableState<String>,
    private val printerName: MutableState<String>,
    private val printerWidth: MutableState<String>,
    private val printerAutocut: MutableState<Boolean>,
    private val barcodePrinterWidth: MutableState<String>,
    private val manualPrice: MutableState<Boolean>,
    private val autoQty: MutableState<Boolean>,
    private val autoDisc: MutableState<Boolean>,
    private val bukaMalam: MutableState<Boolean>,
    private val pointKonversi: MutableState<String>,
    private val printerFormat: MutableState<String>,
    private val mediumCpl: MutableState<String>,
    private val mediumLenNama: MutableState<String>,
    private val mediumIpp: MutableState<String>,
    private val mediumLf: MutableState<String>,
    private val wartelCpl: MutableState<String>,
    private val wartelLenNama: MutableState<String>,
    private val wartelIpp: MutableState<String>,
    private val wartelLf: MutableState<String>,
    private val promoText: MutableState<String>,
    private val usePpn: MutableState<String>,
    private val supportCashDrawer: MutableState<Boolean>,
    private val cashDrawerOpenWithoutPrint: MutableState<Boolean>,
    private val supportPoleDisplay: MutableState<Boolean>,
    private val poleDisplayComPort: MutableState<String>,
    private val email: MutableState<String>,
    private val cloudServerUrl: MutableState<String>,
    private val deviceId: MutableState<String>,
    private val pulsaUpsell: MutableState<String>,
    private val postpaidUpsell: MutableState<String>,
    private val plnUpsell: MutableState<String>,
    private val etollUpsell: MutableState<String>,
    private val dataUpsell: MutableState<String>,
    private val gameUpsell: MutableState<String>,
    private val voucherUpsell: MutableState<String>,
    private val pgnUpsell: MutableState<String>,
    private val emeteraiUpsell: MutableState<String>,
    private val otherUpsell: MutableState<String>,
) {
    // Suspends during the connection check and the repository lookup, so it must run in a
    // coroutine. Every outcome is reported through `settingScreen.showToast` rather than a return
    // value or a thrown exception.
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun run() {
        // Set before any check so the flag covers the whole attempt. The `finally` block below
        // resets it on success, on early return and on exception.
        isSaving.value = true
        try {
            // This is an exact string match. Any other mode value skips the reachability check
            // entirely.
            if (operationMode.value == "LOCAL_LAN") {
                if (localServerIp.value.isBlank()) {
                    settingScreen.showToast(
                        scope,
                        toastLevel,
                        snackbarHostState,
                        "IP Server Lokal tidak boleh kosong untuk mode LOCAL_LAN",
                        ToastLevel.Danger,
                    )
                    // Returning inside `try` still runs `finally`, so `isSaving` is cleared and no
                    // setting has been written yet.
                    return
                }
                val baseUrl = "http://${localServerIp.value}:8080"
                settingScreen.showToast(
                    scope,
                    toastLevel,
                    snackbarHostState,
                    "Mengecek koneksi ke $baseUrl...",
                    ToastLevel.Info,
                )
                // Gives `isConnected` at most 5000 ms. A timeout yields null, which the elvis
                // operator turns into false, so a slow server is treated the same as an
                // unreachable one.
                val isConnectable = withTimeoutOrNull(5000) {
                    settingScreen.isConnected(baseUrl)
                } ?: false
                if (!isConnectable) {
                    settingScreen.showToast(
                        scope,
                        toastLevel,
                        snackbarHostState,
                        "Gagal terhubung ke $baseUrl. Pengaturan tidak disimpan.",
                        ToastLevel.Danger,
                    )
                    return
                }
            }
            // Validasi terminalId unik sebelum simpan.
            val newId = terminalId.value.trim()
            // Both sides are trimmed before comparing. When the ID is unchanged, the repository
            // lookup is skipped, so re-saving the current ID never conflicts.
            val isSameDevice = newId == settingScreen.sessionManager.terminalId.trim()
            if (!isSameDevice) {
                val existingById = RepositoryHelper.boundedDeviceRepository
                    .getByTerminalId(newId)
                // A conflict needs both a stored row and a different `deviceId`. The comparison
                // uses the session's current `deviceId`, not the `deviceId` typed into the form,
                // which is written only later.
                if (existingById != null && existingById.deviceId != settingScreen.sessionManager.deviceId) {
                    // A null `deviceName` falls back to "lain". The error text is kept in
                    // `terminalIdError` so the form can show it next to the field.
                    terminalIdError.value = "Terminal ID '$newId' sudah digunakan oleh perangkat '${existingById.deviceName ?: "lain"}'"
                    settingScreen.showToast(
                        scope,
                        toastLevel,
                        snackbarHostState,
                        terminalIdError.value!!,
                        ToastLevel.Danger,
                    )
                    return
                }
            }
            // Cleared only after both checks pass, so a stale conflict message disappears on the
            // next successful save.
            terminalIdError.value = null
            // Inside `apply`, `this` is the session manager. The `this@SaveSettingsTask` qualifier
            // is needed because the task's properties share names with the manager's properties.
            settingScreen.sessionManager.apply {
                this.terminalId = newId
                this.lokasi = this@SaveSettingsTask.lokasi.value
                this.themeOption = this@SaveSettingsTask.themeOption.value
                this.styleVariant = this@SaveSettingsTask.styleVariant.value
                this.barcodePrinterName = this@SaveSettingsTask.barcodePrinterName.value
                this.printerName = this@SaveSettingsTask.printerName.value
                this.printerWidth = this@SaveSettingsTask.printerWidth.value
                this.printerSupportAutocut = this@SaveSettingsTask.printerAutocut.value
                this.barcodePrinterWidth = this@SaveSettingsTask.barcodePrinterWidth.value
                this.manualPrice = this@SaveSettingsTask.manualPrice.value
                this.autoQty = this@SaveSettingsTask.autoQty.value
                this.autoDisc = this@SaveSettingsTask.autoDisc.value
                this.bukaMalam = this@SaveSettingsTask.bukaMalam.value
                // Formatting is stripped before parsing. Blank or unparsable input stores 0.0
                // rather than failing the save.
                this.pointKonversi = SettingScreen.unformatNumber(this@SaveSettingsTask.pointKonversi.value).toDoubleOrNull() ?: 0.0
                // `valueOf` throws for any name that is not an enum constant, including an empty
                // string. That case falls back to `ReceiptFormat.POS`.
                this.printerFormat = try {
                    ReceiptFormat.valueOf(this@SaveSettingsTask.printerFormat.value)
                } catch (e: Exception) {
                    ReceiptFormat.POS
                }
            }
            // A new instance is created on each save, and its property setters are where these
            // values are stored.
            val appSet = AppSettingService()
            // `toIntOrNull` accepts only a plain integer, so an empty field or padded text such as
            // " 84" falls back to the default. Here "abc" stores 84.
            appSet.mediumCpl = mediumCpl.value.toIntOrNull() ?: 84
            appSet.mediumLenNama = mediumLenNama.value.toIntOrNull() ?: 30
            appSet.mediumIpp = mediumIpp.value.toIntOrNull() ?: 10
            appSet.mediumLf = mediumLf.value.toIntOrNull() ?: 4
            appSet.wartelCpl = wartelCpl.value.toIntOrNull() ?: 42
            appSet.wartelLenNama = wartelLenNama.value.toIntOrNull() ?: 18
            appSet.wartelIpp = wartelIpp.value.toIntOrNull() ?: 15
            appSet.wartelLf = wartelLf.value.toIntOrNull() ?: 4
            appSet.promoText = promoText.value
            // The raw form string is stored under the "ppn_flag" key without any parsing.
            appSet.setItem("ppn_flag", usePpn.value)
            settingScreen.sessionManager.supportCashDrawer = supportCashDrawer.value
            settingScreen.sessionManager.cashDrawerOpenWithoutPrint = cashDrawerOpenWithoutPrint.value
            settingScreen.sessionManager.supportPoleDisplay = supportPoleDisplay.value
            settingScreen.sessionManager.poleDisplayComPort = poleDisplayComPort.value
            settingScreen.sessionManager.muEmail = email.value
            // The mode and server addresses are written only after the LOCAL_LAN check above has
            // passed.
            settingScreen.sessionManager.operationMode = operationMode.value
            settingScreen.sessionManager.localServerIp = localServerIp.value
            settingScreen.sessionManager.cloudServerUrl = cloudServerUrl.value
            settingScreen.sessionManager.deviceId = deviceId.value
            // Called after the mode, local IP, cloud URL and device ID have all been updated in
            // the session.
            RepositoryHelper.resetSwitcher()

            // Simpan setting upsell
            settingScreen.sessionManager.pulsaUpsell = SettingScreen.unformatNumber(pulsaUpsell.value)
            // Upsell values are stored as unformatted strings, unlike `pointKonversi`, which is
            // parsed to a Double.
            settingScreen.sessionManager.postpaidUpsell = SettingScreen.unformatNumber(postpaidUpsell.value)
            settingScreen.sessionManager.plnUpsell = SettingScreen.unformatNumber(plnUpsell.value)
            settingScreen.sessionManager.etollUpsell = SettingScreen.unformatNumber(etollUpsell.value)
            settingScreen.sessionManager.dataUpsell = SettingScreen.unformatNumber(dataUpsell.value)
            settingScreen.sessionManager.gameUpsell = SettingScreen.unformatNumber(gameUpsell.value)
            settingScreen.sessionManager.voucherUpsell = SettingScreen.unformatNumber(voucherUpsell.value)
            settingScreen.sessionManager.pgnUpsell = SettingScreen.unformatNumber(pgnUpsell.value)
            settingScreen.sessionManager.emeteraiUpsell = SettingScreen.unformatNumber(emeteraiUpsell.value)
            settingScreen.sessionManager.otherUpsell = SettingScreen.unformatNumber(otherUpsell.value)

            // Reached only when every write above finished without throwing.
            settingScreen.showToast(scope, toastLevel, snackbarHostState, "Pengaturan berhasil disimpan.", ToastLevel.Success)
        } catch (e: Exception) {
            // Catches any Exception from the lookup or the writes. Writes made before the failing
            // statement are already in place, and nothing here undoes them.
            settingScreen.showToast(
                scope,
                toastLevel,
                snackbarHostState,
                "Gagal menyimpan pengaturan: ${e.message}",
                ToastLevel.Danger,
            )
        } finally {
            // Runs on every path, including the early returns, so the form's saving state never
            // stays stuck on.
            isSaving.value = false
        }
    }
}
