/*
 * Checks a password against the user chosen in an auth dialog and, only when that check passes,
 * wipes the stored settings and refills the settings form from the refreshed session.
 * resetSettingsAuth runs the whole flow: it validates through UserRepository, clears and reloads
 * the screen's sessionManager, copies each session value into its MutableState, then reports the
 * outcome through showToast. A failed check, or one that throws, writes authErrorMessage and
 * leaves the dialog open. A failed reset shows a Danger snackbar and closes the dialog.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.shared.repository.UserRepository

/**
 * Every settings MutableState is written only after the password check passes, so on any auth
 * failure the form keeps what it already showed.
 */
suspend fun resetSettingsAuth(
        userRepository: UserRepository,
        screen: SettingScreen,
        authErrorMessage: androidx.compose.runtime.MutableState<String?>,
        selectedAuthUser: androidx.compose.runtime.MutableState<UserEntity?>,
        authPasswordInput: androidx.compose.runtime.MutableState<String>,
        terminalId: androidx.compose.runtime.MutableState<String>,
        lokasi: androidx.compose.runtime.MutableState<String>,
        themeOption: androidx.compose.runtime.MutableState<String>,
        printerName: androidx.compose.runtime.MutableState<String>,
        barcodePrinterName: androidx.compose.runtime.MutableState<String>,
        printerWidth: androidx.compose.runtime.MutableState<String>,
        printerAutocut: androidx.compose.runtime.MutableState<Boolean>,
        barcodePrinterWidth: androidx.compose.runtime.MutableState<String>,
        manualPrice: androidx.compose.runtime.MutableState<Boolean>,
        autoQty: androidx.compose.runtime.MutableState<Boolean>,
        autoDisc: androidx.compose.runtime.MutableState<Boolean>,
        bukaMalam: androidx.compose.runtime.MutableState<Boolean>,
        pointKonversi: androidx.compose.runtime.MutableState<String>,
        email: androidx.compose.runtime.MutableState<String>,
        iakPhone: androidx.compose.runtime.MutableState<String>,
        iakApiKey: androidx.compose.runtime.MutableState<String>,
        pulsaUpsell: androidx.compose.runtime.MutableState<String>,
        postpaidUpsell: androidx.compose.runtime.MutableState<String>,
        plnUpsell: androidx.compose.runtime.MutableState<String>,
        etollUpsell: androidx.compose.runtime.MutableState<String>,
        dataUpsell: androidx.compose.runtime.MutableState<String>,
        gameUpsell: androidx.compose.runtime.MutableState<String>,
        voucherUpsell: androidx.compose.runtime.MutableState<String>,
        pgnUpsell: androidx.compose.runtime.MutableState<String>,
        emeteraiUpsell: androidx.compose.runtime.MutableState<String>,
        otherUpsell: androidx.compose.runtime.MutableState<String>,
        scope: kotlinx.coroutines.CoroutineScope,
        toastLevel: androidx.compose.runtime.MutableState<ToastLevel>,
        snackbarHostState: SnackbarHostState,
        showAuthDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // lakukan reset hanya jika autentikasi BERHASIL
    // gunakan password yang diinput pengguna untuk validasi terhadap user terpilih
    authErrorMessage.value = null

    // The error message is cleared just above, so text from an earlier attempt does not linger.
    // This outer try turns any exception from the lookup into that message instead of letting it
    // escape.
    try {
        val u = selectedAuthUser.value
        // With no selected user or no userName, uns is empty. The blank check then skips
        // validateUser, and validated stays null, which leads to the auth-failure branch.
        val uns = u?.userName.orEmpty()
        // Validasi password input berdasarkan nama user
        val validated = if (uns.isBlank()) null else userRepository.validateUser(uns, authPasswordInput.value)
        if (validated != null) {
            try {
                // Order matters: the session and stored settings are cleared first.
                // refreshLocalData must run before the reads below, or the form would be filled
                // with the values held before the reset.
                screen.sessionManager.clear()
                // bersihkan pengaturan via service dan segarkan sesi
                AppSettingService().clearAll()
                screen.sessionManager.refreshLocalData()

                // juga reset nilai-nilai UI lokal sesuai sessionManager
                terminalId.value = screen.sessionManager.terminalId
                lokasi.value = screen.sessionManager.lokasi
                themeOption.value = screen.sessionManager.themeOption
                printerName.value = screen.sessionManager.printerName
                barcodePrinterName.value = screen.sessionManager.barcodePrinterName
                printerWidth.value = screen.sessionManager.printerWidth
                printerAutocut.value = screen.sessionManager.printerSupportAutocut
                barcodePrinterWidth.value = screen.sessionManager.barcodePrinterWidth
                manualPrice.value = screen.sessionManager.manualPrice
                autoQty.value = screen.sessionManager.autoQty
                autoDisc.value = screen.sessionManager.autoDisc
                bukaMalam.value = screen.sessionManager.bukaMalam
                // formatDecimal turns pointKonversi into the string this text state holds.
                pointKonversi.value = screen.sessionManager.pointKonversi.formatDecimal()
                email.value = screen.sessionManager.muEmail.orEmpty()
                iakPhone.value = screen.sessionManager.iakPhone.orEmpty()
                iakApiKey.value = screen.sessionManager.iakApiKey.orEmpty()
                pulsaUpsell.value = screen.sessionManager.pulsaUpsell
                postpaidUpsell.value = screen.sessionManager.postpaidUpsell
                plnUpsell.value = screen.sessionManager.plnUpsell
                etollUpsell.value = screen.sessionManager.etollUpsell
                dataUpsell.value = screen.sessionManager.dataUpsell
                gameUpsell.value = screen.sessionManager.gameUpsell
                voucherUpsell.value = screen.sessionManager.voucherUpsell
                pgnUpsell.value = screen.sessionManager.pgnUpsell
                emeteraiUpsell.value = screen.sessionManager.emeteraiUpsell
                otherUpsell.value = screen.sessionManager.otherUpsell

                showToast(scope, toastLevel, snackbarHostState, "Pengaturan telah di-reset dan data lokal dihapus.", ToastLevel.Success)
            } catch (e: Exception) {
                // A failure partway through leaves the fields already copied above changed and the
                // rest untouched.
                showToast(scope, toastLevel, snackbarHostState, "Gagal mereset pengaturan: ${e.message}", ToastLevel.Danger)
            }
            // This line sits outside the inner try, so the dialog closes whether the reset
            // succeeded or failed.
            showAuthDialog.value = false
        } else {
            // A wrong password keeps the dialog open with this message and leaves every setting
            // untouched.
            authErrorMessage.value = "Autentikasi gagal: pengguna atau password salah"
        }
    } catch (e: Exception) {
        authErrorMessage.value = "Terjadi error saat autentikasi: ${e.message}"
    }
}

// Simpan level toast lalu tampilkan pesan di snackbar
internal fun showToast(
        scope: CoroutineScope,
        toastLevel: MutableState<ToastLevel>,
        snackbarHostState: SnackbarHostState,
        message: String,
        level: ToastLevel
) {
    // The level is set first so the snackbar can read it. showSnackbar suspends until the snackbar
    // is dismissed, so launching it in scope keeps this function from blocking its caller.
    toastLevel.value = level
    scope.launch { snackbarHostState.showSnackbar(message) }
}
