/*
 * Shows a registration screen where a user requests an emailed OTP, fills in account and company
 * details, and registers a new tenant. Every form field is a remembered MutableState created in
 * Content and handed by reference to the top-level suspend functions, which read the fields and
 * write statusMsg and isBusy back so the UI recomposes. A successful OTP send sets otpSent, which
 * reveals the OTP input. Registration runs validation, the repository registration call, local
 * database seeding, company creation and session setup, then replaces this screen with the login
 * screen; a failing step stops the chain and leaves its message in statusMsg.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.util.BackHandler

/**
 * The screen holds no fields of its own; all form and progress state is created inside Content and
 * lives only as long as that composition.
 */
class RegisterWithOtpScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val repositorySwitcher = LocalRepositorySwitcher.current
        // remember without keys keeps the repository read on the first composition, so a later
        // change inside repositorySwitcher is not picked up while this composition lives.
        val authRepository = remember { repositorySwitcher.authRepository }
        val isWideScreen = AppState.isWideScreenState()

        BackHandler { navigator.pop() }

        val email = remember { mutableStateOf("") }
        val otpCode = remember { mutableStateOf("") }
        val nama = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val perusahaanNama = remember { mutableStateOf("") }
        val perusahaanSlogan = remember { mutableStateOf("") }
        val perusahaanAlamat = remember { mutableStateOf("") }
        val perusahaanTlp = remember { mutableStateOf("") }
        val isPKP = remember { mutableStateOf(false) }

        // Both suspend functions hold isBusy true for their whole run, and every button here is
        // disabled while it is set; statusMsg carries progress text as well as errors and is shown
        // whenever it is non-null.
        val isBusy = remember { mutableStateOf(false) }
        val statusMsg = remember { mutableStateOf<String?>(null) }
        // Only a successful sendOtp sets this to true, and only the Bersihkan button sets it back
        // to false.
        val otpSent = remember { mutableStateOf(false) }

        CommonGradientBackground(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth(if (CommonUiDimens.isWideScreen()) 0.5f else 1f).padding(16.dp)
            ) {
                // Each section is a lambda taking a Modifier so the same content can get a weight
                // inside a Row on wide screens or full width in a Column otherwise.
                val contentAkun = @Composable { modifier: Modifier ->
                    Column(modifier = modifier) {
                        Text("Akun & OTP", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = email.value, onValueChange = { email.value = it }, label = "Email", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Launched in the remembered scope, so the request is cancelled if the
                            // screen leaves composition; the button stays disabled while busy or
                            // while the email is blank.
                            CommonCompactOutlinedButton(
                                text = "Kirim OTP",
                                onClick = { scope.launch { sendOtp(authRepository, email, statusMsg, isBusy, otpSent) } },
                                modifier = Modifier.weight(1f),
                                enabled = !isBusy.value && email.value.isNotBlank()
                            )
                            Spacer(Modifier.width(8.dp))
                            // Hides the OTP field, clears the typed code and the banner so the OTP
                            // can be requested again; email, account and company fields are kept.
                            CommonCompactOutlinedButton(
                                text = "Bersihkan",
                                onClick = { otpSent.value = false; otpCode.value = ""; statusMsg.value = null },
                                modifier = Modifier.weight(1f),
                                enabled = !isBusy.value
                            )
                        }
                        if (otpSent.value) {
                            Spacer(Modifier.height(8.dp))
                            CommonCompactOutlinedInput(value = otpCode.value, onValueChange = { otpCode.value = it }, label = "Kode OTP", modifier = Modifier.fillMaxWidth())
                        }
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = nama.value, onValueChange = { nama.value = it }, label = "Nama Lengkap", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        // The transformation only masks what is drawn; password.value still holds
                        // the plain text that is sent and later stored in the session.
                        CommonCompactOutlinedInput(value = password.value, onValueChange = { password.value = it }, label = "Password", modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
                    }
                }

                val contentPerusahaan = @Composable { modifier: Modifier ->
                    Column(modifier = modifier) {
                        Text("Informasi Perusahaan", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = perusahaanNama.value, onValueChange = { perusahaanNama.value = it }, label = "Nama Toko/Perusahaan", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = perusahaanSlogan.value, onValueChange = { perusahaanSlogan.value = it }, label = "Slogan", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = perusahaanAlamat.value, onValueChange = { perusahaanAlamat.value = it }, label = "Alamat", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        CommonCompactOutlinedInput(value = perusahaanTlp.value, onValueChange = { perusahaanTlp.value = it }, label = "Telepon", modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The flag goes unchanged to both the registration call and company
                            // creation.
                            Checkbox(checked = isPKP.value, onCheckedChange = { isPKP.value = it })
                            Text("PKP (PPN 11%)", fontSize = 12.sp)
                        }
                    }
                }

                Column(
                    modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Registrasi dengan OTP", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(24.dp))

                    if (isWideScreen.value) {
                        Row(Modifier.fillMaxWidth()) {
                            contentAkun(Modifier.weight(1f).padding(end = 16.dp))
                            contentPerusahaan(Modifier.weight(1f))
                        }
                    } else {
                        Column(Modifier.fillMaxWidth()) {
                            contentAkun(Modifier.fillMaxWidth())
                            Spacer(Modifier.height(24.dp))
                            contentPerusahaan(Modifier.fillMaxWidth())
                        }
                    }

                    // Progress messages such as "Mengirim OTP..." also appear in this banner,
                    // since both functions write them into statusMsg.
                    AnimatedVisibility(visible = statusMsg.value != null) {
                        statusMsg.value?.let { msg ->
                            CommonErrorBanner(msg, modifier = Modifier.padding(vertical = 8.dp))
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Disabled and showing a loader while busy, so a second registration cannot
                    // start from this button while one is running.
                    CommonPrimaryButton(
                        text = "DAFTAR DENGAN OTP",
                        onClick = { scope.launch { executeRegisterWithOtp(authRepository, navigator, email, statusMsg, password, perusahaanNama, otpSent, otpCode, isBusy, nama, perusahaanSlogan, perusahaanAlamat, perusahaanTlp, isPKP) } },
                        enabled = !isBusy.value,
                        isLoading = isBusy.value
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = { navigator.pop() }, enabled = !isBusy.value) { Text("Kembali") }
                }
            }
        }
    }
}

/**
 * Checks the rules in order and stops at the first failure, writing its message into statusMsg;
 * for example email "abc" with an empty password reports only the email error.
 */
private fun validasi(
    email: MutableState<String>, statusMsg: MutableState<String?>, password: MutableState<String>,
    perusahaanNama: MutableState<String>, otpSent: MutableState<Boolean>, otpCode: MutableState<String>
): Boolean {
    // The only email rule is non-blank and containing an '@', so "a@b" passes.
    if (email.value.isBlank() || !email.value.contains("@")) { statusMsg.value = "Email tidak valid"; return false }
    // Five characters such as "12345" fail and six pass; isBlank also rejects a password made only
    // of spaces.
    if (password.value.isBlank() || password.value.length < 6) { statusMsg.value = "Password minimal 6 karakter"; return false }
    if (perusahaanNama.value.isBlank()) { statusMsg.value = "Nama Perusahaan harus diisi"; return false }
    if (!otpSent.value && otpCode.value.isBlank()) { statusMsg.value = "Silakan kirim dan masukkan OTP"; return false }
    return true
}

/**
 * Trims, lowercases, then capitalises each space-separated word: "  toko MAJU jaya " becomes "Toko
 * Maju Jaya"; a double space inside gives an empty part, so it is kept as a double space.
 */
private fun normalizeProperCase(value: String): String = value.trim().lowercase()
    .split(" ").joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }

/**
 * Sends the OTP for the current email and records the result in the shared states; on success it
 * sets otpSent, so the OTP field appears.
 */
internal suspend fun sendOtp(
    authRepository: AuthRepository, email: MutableState<String>, statusMsg: MutableState<String?>,
    isBusy: MutableState<Boolean>, otpSent: MutableState<Boolean>
) {
    if (email.value.isBlank()) { statusMsg.value = "Email diperlukan untuk mengirim OTP"; return }
    // Set before the call so the buttons disable at once; the finally block clears isBusy again
    // whether the call succeeds, fails or throws.
    isBusy.value = true; statusMsg.value = "Mengirim OTP..."
    try {
        val resp = authRepository.sendOtp(email.value)
        // otpSent only changes on success, so a failed resend leaves an already visible OTP field
        // in place.
        if (resp.success) { statusMsg.value = "OTP terkirim. Silakan cek email Anda."; otpSent.value = true }
        else statusMsg.value = "Gagal mengirim OTP: ${resp.message}"
    } catch (e: Exception) { statusMsg.value = "Kesalahan saat mengirim OTP: ${e.message}" }
    finally { isBusy.value = false }
}

/**
 * Registers the account, seeds the local database, creates the company and fills the session, in
 * that order, each step running only if the previous one succeeded; any exception is shown as a
 * message and isBusy is always cleared at the end.
 */
internal suspend fun executeRegisterWithOtp(
    authRepository: AuthRepository, navigator: Navigator,
    email: MutableState<String>, statusMsg: MutableState<String?>, password: MutableState<String>,
    perusahaanNama: MutableState<String>, otpSent: MutableState<Boolean>, otpCode: MutableState<String>,
    isBusy: MutableState<Boolean>, nama: MutableState<String>, perusahaanSlogan: MutableState<String>,
    perusahaanAlamat: MutableState<String>, perusahaanTlp: MutableState<String>, isPKP: MutableState<Boolean>
) {
    // validasi has already written the reason, and this return happens before isBusy is touched.
    if (!validasi(email, statusMsg, password, perusahaanNama, otpSent, otpCode)) return
    isBusy.value = true; statusMsg.value = "Mendaftarkan user menggunakan OTP..."
    try {
        isBusy.value = true; statusMsg.value = "Memverifikasi OTP dan mendaftarkan..."
        // Name, company name and slogan are proper-cased; address and phone are sent exactly as
        // typed. Every access key from HakAksesKeys.allKeys is passed along with the "Small" type.
        val registerResp = authRepository.registerWithOtp(
            email.value, password.value, normalizeProperCase(nama.value), otpCode.value,
            HakAksesKeys.allKeys, "Small", normalizeProperCase(perusahaanNama.value),
            normalizeProperCase(perusahaanSlogan.value), perusahaanAlamat.value,
            perusahaanTlp.value, isPKP.value
        )
        // Kept in a local val so the null check below smart-casts it, letting the session block
        // read user fields after the branch.
        val user = registerResp.user
        // On a rejected registration the server message is shown and the function returns; the
        // finally block still clears isBusy.
        if (registerResp.success && user != null) {
            statusMsg.value = "Inisialisasi database lokal..."
            // Local seeding runs only after the server accepted the registration, and any
            // exception from it lands in the catch below and skips company creation.
            val switcher = RepositoryHelper.getSwitcher()
            DbSeeder.seedNewTenant(DatabaseHelper.database, switcher)
        } else { statusMsg.value = registerResp.message; return }

        statusMsg.value = "Menyiapkan data perusahaan..."
        // A new random UUID is generated as the company id on each attempt, and the name, slogan,
        // address, phone and PKP values match those sent at registration.
        val perusahaanResp = authRepository.createPerusahaan(
            UUID.randomUUID().toString(), normalizeProperCase(perusahaanNama.value),
            normalizeProperCase(perusahaanSlogan.value), perusahaanAlamat.value,
            perusahaanTlp.value, isPKP.value, email.value
        )
        if (perusahaanResp.success) {
            // Session fields come from the registration response user, with type falling back to
            // "Small", the same value sent at registration.
            SessionManager.getInstance().apply {
                muEmail = email.value
                muPassword = password.value
                muType = user.type ?: "Small"
                muNama = user.nama
                muExpired = user.expired
                muRegistered = user.registered
                id = user.uid
            }
            statusMsg.value = "Registrasi berhasil. Mengalihkan..."
            // The 1.2 s pause keeps the success message visible; replace swaps out this screen, so
            // back navigation does not return to the registration form.
            delay(1200); navigator.replace(LoginMasterScreen())
        } else statusMsg.value = "User terdaftar tetapi pembuatan perusahaan gagal: ${perusahaanResp.message}"
    } catch (e: Exception) { statusMsg.value = "Terjadi kesalahan: ${e.message}" }
    finally { isBusy.value = false }
}
