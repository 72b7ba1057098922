package snr.keikopos.feature

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import cafe.adriel.voyager.navigator.Navigator
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.security.isSignedLicenseTokenValid
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Sign-up, master login and reset password against the server stand-in, on 127.0.0.1 at the port
 * in `keikopos.server.port` (default 8080). The stand-in prints each OTP to its output; the tests
 * read it from the file in `keikopos.server.log` (the stand-in's redirected output) and are
 * skipped without it.
 */
@OptIn(ExperimentalTestApi::class)
class MasterLoginTest {
    /**
     * The port is read from the system property and defaults to 8080 when it is unset.
     */
    private val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
    private val serverLog = System.getProperty("keikopos.server.log")?.let(::File)
    /**
     * A random UUID in the email keeps repeated runs against the same server from colliding with
     * earlier sign-ups.
     */
    private val email = "tenant-${UUID.randomUUID()}@example.com"
    private val password = "rahasia1"

    /**
     * The base URL puts the encoded email into the path, while the root URL is the bare server
     * address.
     */
    private val switcher = RepositorySwitcher(
        RepoContext(
            KeikoDatabase(Files.createTempDirectory("keikopos-master").resolve("keikopos.db").toFile()),
            baseUrl = "$root/${email.encodeURLPath()}", rootUrl = root, mode = OperationMode.LOCAL_LAN
        )
    )
    private val auth: AuthRepository = switcher.authRepository

    /** The code the stand-in printed for [email] last, waiting for it a few seconds. */
    private fun otpFor(email: String): String {
        // Matches lines of the form "[OTP] <email> -> six digits". The email is escaped because
        // its dots would otherwise match any character.
        val pattern = Regex("""\[OTP] ${Regex.escape(email)} -> (\d{6})""")
        // Up to 50 reads, 100 ms apart (about 5 s), and each read rescans the whole file. The last
        // match wins, so a later code for the same email replaces the sign-up code.
        repeat(50) {
            pattern.findAll(serverLog!!.readText()).lastOrNull()?.let { return it.groupValues[1] }
            Thread.sleep(100)
        }
        error("no OTP for $email in $serverLog")
    }

    private fun signUp() = runBlocking {
        // assumeTrue aborts the test as skipped rather than failed when no log file is available.
        assumeTrue(serverLog?.isFile == true, "keikopos.server.log names no file: the OTP can't be read")
        val statusMsg = mutableStateOf<String?>(null)
        val isBusy = mutableStateOf(false)
        val otpSent = mutableStateOf(false)
        // Five empty text states are destructured in order as email, password, name, store and
        // OTP.
        val form = List(5) { mutableStateOf("") }
        val (mail, pass, nama, toko, otp) = form
        mail.value = email
        registerWithOtpSendOtp(auth, mail, statusMsg, isBusy, otpSent)
        assertEquals("OTP terkirim. Silakan cek email Anda.", statusMsg.value)
        assertTrue(otpSent.value)

        // The name is typed in lower case, and the check on SessionManager below expects title
        // case, so the submit step capitalises each word.
        pass.value = password; nama.value = "budi santoso"; toko.value = "toko maju"; otp.value = otpFor(email)
        val navigator = testNavigator(RegisterWithOtpScreen())
        // The trailing four states are further form values and a flag, which the test sets to
        // fixed values.
        registerWithOtpSubmit(
            auth, navigator, mail, statusMsg, pass, toko, otpSent, otp, isBusy, nama,
            mutableStateOf(""), mutableStateOf("Jl. Mawar 1"), mutableStateOf("0812"), mutableStateOf(false)
        )
        assertEquals("Registrasi berhasil. Mengalihkan...", statusMsg.value)
        assertIs<LoginMasterScreen>(navigator.lastItem)
        // After registration the process-wide SessionManager instance holds the master email and
        // the formatted name.
        assertEquals(email, SessionManager.getInstance().muEmail)
        assertEquals("Budi Santoso", SessionManager.getInstance().muNama)
    }

    /** Types into the master login form and waits for the message the login ends with. */
    private fun masterLogin(password: String, expected: String) = runDesktopComposeUiTest(1280, 800) {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                ProvideKeikoPOSTheme { Navigator(LoginMasterScreen(autoLogin = false)) }
            }
        }
        // Text fields are taken in composition order: the email field first, the password field
        // second.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        fields[1].performTextInput(password)
        onNodeWithText("LOGIN").performClick()
        // Waits up to 15 s for any node whose text contains the expected message.
        waitUntilAtLeastOneExists(hasText(expected, substring = true), timeoutMillis = 15_000)
        // Still the master login: nothing opened the user login.
        onNodeWithText("Login Master").assertExists()
        // No "Login User" node exists, which confirms the screen did not move on.
        assertEquals(0, onAllNodesWithText("Login User").fetchSemanticsNodes().size)
    }

    @Test
    fun `a new tenant signs up with the OTP, and master login shows the server's refusal or stops at the licence`() {
        // A wrong password shows the server's refusal. The right password is accepted by the
        // server, but the screen stops at the licence check.
        signUp()
        masterLogin("salah123", "Email atau password salah.")
        masterLogin(password, "Lisensi lokal belum valid. Hubungi admin / sync license.")

        // The stand-in issues no licence token, and none would pass without the app's key.
        val reply = runBlocking { auth.loginMaster(email, password) }
        // The server accepts the credentials but returns no licence token. An arbitrary three-part
        // token also fails validation for this email.
        assertTrue(reply.success)
        assertEquals(null, reply.user?.licenseToken)
        assertEquals(false, isSignedLicenseTokenValid("x.y.z", email))
    }

    @Test
    fun `a forgotten master password is reset with an OTP`() {
        signUp()
        val mail = mutableStateOf(email)
        val message: MutableState<String?> = mutableStateOf(null)
        val busy = mutableStateOf(false)
        val requested = mutableStateOf(false)
        // Asks the server for a reset code, and the requested flag turns true.
        runBlocking { resetPasswordSendOtp(auth, mail, message, busy, requested) }
        assertTrue(requested.value)

        // A fixed code the server did not send must be refused with a message starting "Gagal
        // mengubah password".
        val code = mutableStateOf("000000")
        val newPassword = mutableStateOf("baru1234")
        // The stack starts as master login then reset screen, so a successful reset leaves the
        // master login on top.
        val navigator = testNavigator(LoginMasterScreen(), ResetPasswordScreen())
        runBlocking { resetPasswordSubmit(auth, code, newPassword, message, busy, mail, navigator) }
        assertTrue(message.value!!.startsWith("Gagal mengubah password"), "a wrong code is refused: ${message.value}")

        // otpFor takes the last match, which is now the reset code, not the sign-up code.
        code.value = otpFor(email)
        runBlocking { resetPasswordSubmit(auth, code, newPassword, message, busy, mail, navigator) }
        assertEquals("Password berhasil diubah. Silakan login.", message.value)
        assertIs<LoginMasterScreen>(navigator.lastItem)
        // After the reset the new password signs in and the old one is refused.
        assertTrue(runBlocking { auth.loginMaster(email, "baru1234") }.success)
        assertEquals(false, runBlocking { auth.loginMaster(email, password) }.success)
    }

    companion object {
        /**
         * The companion's init runs when the class is initialised, before any test builds the
         * Compose scene.
         */
        init {
            // The Compose test scene needs no display; AWT must not look for one.
            System.setProperty("java.awt.headless", "true")
        }
    }
}
