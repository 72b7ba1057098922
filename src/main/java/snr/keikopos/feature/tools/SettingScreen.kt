/*
 * Edits this terminal's settings on one scrolling screen and saves them together. Every setting is
 * copied once into a remembered state from SessionManager or AppSettingService, edited on the
 * cards, and written back only when Simpan runs SaveSettingsTask with all these states. A start-up
 * effect on the IO dispatcher fills the printer list, the location codes and the supervisors. The
 * connection test, PPOB credential save and delete, and the supervisor-checked reset each run on
 * the screen's coroutine scope through helpers that get the states they read and write. Toasts go
 * through one top-level showToast, reached by an extension and a member that both forward to it.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.shared.supervisorUsers
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatInputNumber
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.models.ReceiptFormat

/** Stores the level, then shows the message; the same toast as [showToast], on this scope. */
fun CoroutineScope.showToast(
    toastState: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    message: String,
    level: ToastLevel
) = showToast(this, toastState, snackbarHostState, message, level)

/** The typed number without its '.' thousands separators, with ',' read as the decimal point. */
fun String.unformatNumber(): String = trim().replace(".", "").replace(",", ".")

/**
 * Settings of this terminal: operation mode and server, terminal and device, location, printers
 * and receipt layout, POS options, cash drawer and pole display, PPOB credentials and margins, and
 * a reset of everything behind a supervisor's password.
 */
class SettingScreen : Screen {
    // A getter, so each read calls getInstance again; Content reads it once into sm.
    val sessionManager: SessionManager get() = SessionManager.getInstance()

    /** True when something answers HTTP at [baseUrl], whatever the status. */
    suspend fun isConnected(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Any HTTP answer counts, even 404 or 500; a thrown error such as an unreachable host or
        // malformed URL gives false. A fresh CIO client is made per call and closed by use.
        runCatching { HttpClient(CIO).use { it.get(baseUrl) }; true }.getOrDefault(false)
    }

    // Written fully qualified because an unqualified showToast with these five arguments would
    // resolve to this member and call itself.
    fun showToast(
        scope: CoroutineScope,
        toastLevel: MutableState<ToastLevel>,
        snackbarHostState: SnackbarHostState,
        message: String,
        level: ToastLevel
    ) = snr.keikopos.feature.tools.showToast(scope, toastLevel, snackbarHostState, message, level)

    // Lets callers write SettingScreen.unformatNumber(...); e.g. " 1.500,25 " becomes "1500.25".
    companion object {
        fun unformatNumber(value: String): String = value.unformatNumber()
    }

    @Composable
    override fun Content() {
        // May be null, so back uses navigator?.pop().
        val navigator = LocalNavigator.current
        val switcher = LocalRepositorySwitcher.current
        val sm = sessionManager
        // One settings-service instance per composition; its values seed the receipt-layout fields
        // below.
        val app = remember { AppSettingService() }
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
        // Only called inside remember blocks, so each state is made once and survives
        // recomposition.
        fun text(v: String) = mutableStateOf(v)

        // Seeded once from the stored values; the fields show what was stored when the screen
        // opened, and nothing is written back before Simpan.
        val operationMode = remember { text(sm.operationMode) }
        val localServerIp = remember { text(sm.localServerIp) }
        val cloudServerUrl = remember { text(sm.cloudServerUrl) }
        val email = remember { text(sm.muEmail.orEmpty()) }
        val deviceId = remember { text(sm.deviceId) }
        val terminalId = remember { text(sm.terminalId) }
        // Holds an error for Terminal ID, shown as a banner under that field while set; it is
        // handed to SaveSettingsTask.
        val terminalIdError = remember { mutableStateOf<String?>(null) }
        val lokasi = remember { text(sm.lokasi) }
        val themeOption = remember { text(sm.themeOption) }
        val styleVariant = remember { text(sm.styleVariant) }
        val printerName = remember { text(sm.printerName) }
        val printerWidth = remember { text(sm.printerWidth) }
        val printerAutocut = remember { mutableStateOf(sm.printerSupportAutocut) }
        // Held as the enum's name, matching the dropdown, which lists ReceiptFormat.entries by
        // name.
        val printerFormat = remember { text(sm.printerFormat.name) }
        val barcodePrinterName = remember { text(sm.barcodePrinterName) }
        val barcodePrinterWidth = remember { text(sm.barcodePrinterWidth) }
        // Receipt-layout numbers are held as text so the plain text fields can edit them.
        val mediumCpl = remember { text(app.mediumCpl.toString()) }
        val mediumLenNama = remember { text(app.mediumLenNama.toString()) }
        val mediumIpp = remember { text(app.mediumIpp.toString()) }
        val mediumLf = remember { text(app.mediumLf.toString()) }
        val wartelCpl = remember { text(app.wartelCpl.toString()) }
        val wartelLenNama = remember { text(app.wartelLenNama.toString()) }
        val wartelIpp = remember { text(app.wartelIpp.toString()) }
        val wartelLf = remember { text(app.wartelLf.toString()) }
        val promoText = remember { text(app.promoText) }
        // A missing "ppn_flag" reads as "0", off; the dropdown offers only "0" and "1".
        val usePpn = remember { text(app.getItem("ppn_flag") ?: "0") }
        val manualPrice = remember { mutableStateOf(sm.manualPrice) }
        val autoQty = remember { mutableStateOf(sm.autoQty) }
        val autoDisc = remember { mutableStateOf(sm.autoDisc) }
        val bukaMalam = remember { mutableStateOf(sm.bukaMalam) }
        val pointKonversi = remember { text(sm.pointKonversi.formatDecimal()) }
        val supportCashDrawer = remember { mutableStateOf(sm.supportCashDrawer) }
        val cashDrawerOpenWithoutPrint = remember { mutableStateOf(sm.cashDrawerOpenWithoutPrint) }
        val supportPoleDisplay = remember { mutableStateOf(sm.supportPoleDisplay) }
        val poleDisplayComPort = remember { text(sm.poleDisplayComPort) }
        val iakPhone = remember { text(sm.iakPhone.orEmpty()) }
        val iakApiKey = remember { text(sm.iakApiKey.orEmpty()) }
        // Empty hides the status line of the PPOB section.
        val iakStatusMsg = remember { text("") }
        val isIakSaving = remember { mutableStateOf(false) }
        // A stored margin ("1500.0") in the field's own form ("1500"), as the save reads it back.
        fun margin(v: String) = text(v.toDoubleOrNull()?.let(::formatInputNumber) ?: v)
        // E.g. a stored "1500.0" shows as the field's own number form, and a value that does not
        // parse as a number is kept as it is.
        val pulsaUpsell = remember { margin(sm.pulsaUpsell) }
        val postpaidUpsell = remember { margin(sm.postpaidUpsell) }
        val plnUpsell = remember { margin(sm.plnUpsell) }
        val etollUpsell = remember { margin(sm.etollUpsell) }
        val dataUpsell = remember { margin(sm.dataUpsell) }
        val gameUpsell = remember { margin(sm.gameUpsell) }
        val voucherUpsell = remember { margin(sm.voucherUpsell) }
        val pgnUpsell = remember { margin(sm.pgnUpsell) }
        val emeteraiUpsell = remember { margin(sm.emeteraiUpsell) }
        val otherUpsell = remember { margin(sm.otherUpsell) }
        val isSaving = remember { mutableStateOf(false) }
        val availablePrinters = remember { mutableStateOf(emptyList<String>()) }
        // Starts with the current location alone so the dropdown has a valid option before the
        // database list arrives.
        val lokasiOptions = remember { mutableStateOf(listOf(sm.lokasi)) }
        val showAuthDialog = remember { mutableStateOf(false) }
        val authUsers = remember { mutableStateOf(emptyList<UserEntity>()) }
        val selectedAuthUser = remember { mutableStateOf<UserEntity?>(null) }
        val authPasswordInput = remember { text("") }
        val authErrorMessage = remember { mutableStateOf<String?>(null) }

        // Runs once when the screen enters composition, doing all three loads in order on IO; an
        // empty location table falls back to the current location.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) {
                printerPermissionEffect(getPrinterManager(), availablePrinters)
                lokasiOptions.value = switcher.lokasiRepository.getLokasiList().map { it.kode }.ifEmpty { listOf(sm.lokasi) }
                authUsers.value = supervisorUsers(switcher.repoContext.db)
            }
        }

        // Label and field state for each margin; chunked(2) below lays the ten out two to a row,
        // five rows.
        val upsells = listOf(
            "Pulsa" to pulsaUpsell, "Pascabayar" to postpaidUpsell, "PLN" to plnUpsell, "E-Toll" to etollUpsell,
            "Paket Data" to dataUpsell, "Game" to gameUpsell, "Voucher" to voucherUpsell, "PGN" to pgnUpsell,
            "E-Meterai" to emeteraiUpsell, "Lainnya" to otherUpsell,
        )
        // Rebuilt on each recomposition, but it gets the state objects themselves, so a save reads
        // the values current when it runs; the arguments are positional, so their order must match
        // SaveSettingsTask exactly or same-typed settings would be stored under each other.
        val save = SaveSettingsTask(
            this, isSaving, operationMode, localServerIp, scope, toastLevel, snackbarHostState, terminalId,
            terminalIdError, lokasi, themeOption, styleVariant, barcodePrinterName, printerName, printerWidth,
            printerAutocut, barcodePrinterWidth, manualPrice, autoQty, autoDisc, bukaMalam, pointKonversi,
            printerFormat, mediumCpl, mediumLenNama, mediumIpp, mediumLf, wartelCpl, wartelLenNama, wartelIpp,
            wartelLf, promoText, usePpn, supportCashDrawer, cashDrawerOpenWithoutPrint, supportPoleDisplay,
            poleDisplayComPort, email, cloudServerUrl, deviceId, pulsaUpsell, postpaidUpsell, plnUpsell,
            etollUpsell, dataUpsell, gameUpsell, voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell,
        )

        CommonGradientBackground {
            Scaffold(
                topBar = {
                    CommonTopAppBar(title = "Pengaturan", onBack = { navigator?.pop() }) {
                        // isSaving drives the button's spinner while the launched save runs.
                        CommonCompactButton(text = "Simpan", isLoading = isSaving.value, onClick = { scope.launch { save.run() } })
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) { CustomToastSnackbar(it, toastLevel.value) } },
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0f),
            ) { padding ->
                Column(
                    Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                ) {
                    SettingCard("Koneksi") {
                        // The same three mode strings the Tools page compares against, e.g.
                        // "STAND_ALONE" there skips the sync.
                        CommonExposedDropdown(operationMode.value, "Mode Operasi", listOf("STAND_ALONE", "LOCAL_LAN", "CLOUD_VPS"), { operationMode.value = it })
                        Field("IP Server Lokal", localServerIp)
                        Field("URL Server Cloud", cloudServerUrl)
                        Field("Email", email)
                        Field("Device ID", deviceId)
                        // Tests with the mode and IP as currently typed, not the saved ones.
                        CommonCompactOutlinedButton(text = "Tes Koneksi", onClick = {
                            scope.launch { koneksiSettingsTest(operationMode, localServerIp, scope, toastLevel, snackbarHostState) }
                        })
                    }
                    SettingCard("Terminal") {
                        Field("Terminal ID", terminalId)
                        // Shown only while an error is set.
                        terminalIdError.value?.let { CommonErrorBanner(it) }
                        CommonExposedDropdown(lokasi.value, "Lokasi", lokasiOptions.value, { lokasi.value = it })
                    }
                    SettingCard("Printer") {
                        CommonExposedDropdown(printerName.value, "Printer Struk", availablePrinters.value, { printerName.value = it })
                        // Paper width is limited to these three choices.
                        CommonExposedDropdown(printerWidth.value, "Lebar Kertas (mm)", listOf("58", "76", "80"), { printerWidth.value = it })
                        CommonCompactSwitch(printerAutocut.value, { printerAutocut.value = it }, "Printer mendukung autocut")
                        CommonExposedDropdown(printerFormat.value, "Format Struk", ReceiptFormat.entries.map { it.name }, { printerFormat.value = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            // Four fields share the row with equal weight; the weight replaces
                            // Field's default fillMaxWidth.
                            Field("Medium CPL", mediumCpl, Modifier.weight(1f)); Field("Panjang Nama", mediumLenNama, Modifier.weight(1f))
                            Field("Item/Hal", mediumIpp, Modifier.weight(1f)); Field("Line Feed", mediumLf, Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            Field("Wartel CPL", wartelCpl, Modifier.weight(1f)); Field("Panjang Nama", wartelLenNama, Modifier.weight(1f))
                            Field("Item/Hal", wartelIpp, Modifier.weight(1f)); Field("Line Feed", wartelLf, Modifier.weight(1f))
                        }
                        Field("Teks Promo", promoText)
                        CommonExposedDropdown(barcodePrinterName.value, "Printer Barcode", availablePrinters.value, { barcodePrinterName.value = it })
                        Field("Lebar Label Barcode (mm)", barcodePrinterWidth)
                    }
                    SettingCard("Penjualan") {
                        CommonCompactSwitch(manualPrice.value, { manualPrice.value = it }, "Harga manual")
                        CommonCompactSwitch(autoQty.value, { autoQty.value = it }, "Qty otomatis")
                        CommonCompactSwitch(autoDisc.value, { autoDisc.value = it }, "Diskon otomatis")
                        CommonCompactSwitch(bukaMalam.value, { bukaMalam.value = it }, "Buka malam")
                        Field("Konversi Poin", pointKonversi)
                        // Stored as the text "0" or "1", the same form the initial read of
                        // "ppn_flag" uses.
                        CommonExposedDropdown(usePpn.value, "PPN (0 = tidak, 1 = ya)", listOf("0", "1"), { usePpn.value = it })
                    }
                    SettingCard("Perangkat") {
                        CommonCompactSwitch(supportCashDrawer.value, { supportCashDrawer.value = it }, "Cash drawer")
                        CommonCompactSwitch(cashDrawerOpenWithoutPrint.value, { cashDrawerOpenWithoutPrint.value = it }, "Buka laci tanpa cetak")
                        CommonCompactSwitch(supportPoleDisplay.value, { supportPoleDisplay.value = it }, "Pole display")
                        Field("Port COM Pole Display", poleDisplayComPort)
                    }
                    SettingCard("Tampilan") {
                        CommonExposedDropdown(themeOption.value, "Tema", listOf("System", "Light", "Dark"), { themeOption.value = it })
                        CommonExposedDropdown(styleVariant.value, "Gaya", listOf("Default", "iOS"), { styleVariant.value = it })
                    }
                    SettingCard("PPOB (IAK)") {
                        Field("No. HP IAK", iakPhone)
                        // Masked on screen; the value itself is stored as typed.
                        Field("API Key IAK", iakApiKey, secret = true)
                        upsells.chunked(2).forEach { pair ->
                            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                                pair.forEach { (label, state) -> Field("Margin $label", state, Modifier.weight(1f)) }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            CommonCompactButton(text = "Simpan IAK", isLoading = isIakSaving.value, onClick = {
                                scope.launch {
                                    // Gets the phone, the key, all ten margin states and the
                                    // status state, and shares isIakSaving with the delete button.
                                    handleSaveIak(isIakSaving, iakPhone, iakApiKey, pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell,
                                        dataUpsell, gameUpsell, voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell, iakStatusMsg)
                                }
                            })
                            // Uses the same busy flag as the save, so one spinner covers both
                            // actions.
                            CommonCompactOutlinedButton(text = "Hapus IAK", onClick = {
                                scope.launch { handleDeleteIak(isIakSaving, iakPhone, iakApiKey, iakStatusMsg) }
                            })
                        }
                        // Shown only after a save or delete has set a status.
                        if (iakStatusMsg.value.isNotEmpty()) Text(iakStatusMsg.value, style = MaterialTheme.typography.bodySmall)
                    }
                    SettingCard("Reset") {
                        // The button clears the previous error and password before opening the
                        // dialog; the last picked user stays selected.
                        CommonCompactButton(
                            text = "Reset Pengaturan",
                            containerColor = MaterialTheme.colorScheme.error,
                            onClick = { authErrorMessage.value = null; authPasswordInput.value = ""; showAuthDialog.value = true },
                        )
                    }
                }
            }
        }

        // Shown over the screen while the flag is set; both Batal and a tap outside close it.
        if (showAuthDialog.value) {
            AlertDialog(
                onDismissRequest = { showAuthDialog.value = false },
                title = { Text("Otorisasi Reset") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                        // Users are picked by userName, and firstOrNull takes the first match, so
                        // two supervisors sharing a name resolve to the first; a name not in the
                        // list clears the choice.
                        CommonExposedDropdown(selectedAuthUser.value?.userName.orEmpty(), "Pengguna", authUsers.value.map { it.userName }, { name ->
                            selectedAuthUser.value = authUsers.value.firstOrNull { it.userName == name }
                        })
                        Field("Password", authPasswordInput, secret = true)
                        authErrorMessage.value?.let { CommonErrorBanner(it) }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // Inside launch, this is the coroutine scope, so the screen is passed
                            // as this@SettingScreen; the helper gets the states it checks and
                            // resets and the dialog flag.
                            resetSettingsAuth(
                                switcher.userRepository, this@SettingScreen, authErrorMessage, selectedAuthUser, authPasswordInput,
                                terminalId, lokasi, themeOption, printerName, barcodePrinterName, printerWidth, printerAutocut,
                                barcodePrinterWidth, manualPrice, autoQty, autoDisc, bukaMalam, pointKonversi, email, iakPhone,
                                iakApiKey, pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell, voucherUpsell,
                                pgnUpsell, emeteraiUpsell, otherUpsell, scope, toastLevel, snackbarHostState, showAuthDialog,
                            )
                        }
                    }) { Text("Reset") }
                },
                dismissButton = { TextButton(onClick = { showAuthDialog.value = false }) { Text("Batal") } },
            )
        }
    }
}

/**
 * Puts a title above the section's content in a full-width card with the shared spacing.
 */
@Composable
private fun SettingCard(title: String, content: @Composable () -> Unit) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Passes every keystroke through unfiltered, unlike the calculator's number field; secret swaps in
 * password masking, and a caller's modifier replaces the default full width.
 */
@Composable
private fun Field(label: String, state: MutableState<String>, modifier: Modifier = Modifier.fillMaxWidth(), secret: Boolean = false) {
    CommonCompactOutlinedInput(
        value = state.value,
        onValueChange = { state.value = it },
        label = label,
        modifier = modifier,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}
