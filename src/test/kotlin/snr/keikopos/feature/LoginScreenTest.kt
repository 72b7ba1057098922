/*
 * Drives LoginScreen's login task and the saved-login loader from the state a SignedInTenant
 * fixture leaves: a finished master login and local users. Each test builds state holders like the
 * screen's own and runs the task to completion in runBlocking. It then checks the navigator stack,
 * the form state, and the session as re-read from disk through a new SessionManager on the
 * tenant's directory. The tests cover a good sign-in, error messages, remember me across a
 * restart, logout, and switching tenant.
 */
package snr.keikopos.feature

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** User login (LoginScreen's logic and LoginUseCase) from the state a finished master login leaves. */
class LoginScreenTest {
    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * tenant fixture.
     */
    private val tenant = SignedInTenant()

    /**
     * Mirrors the mutable states the screen holds, so the test can read what the task wrote back:
     * the error text, the cleared password and the processing flag.
     */
    private class Form(user: String, pass: String, remember: Boolean = false) {
        val username = mutableStateOf(user)
        val password = mutableStateOf(pass)
        val rememberMe = mutableStateOf(remember)
        val isProcessing = mutableStateOf(false)
        val errorMessage = mutableStateOf<String?>(null)
    }

    /**
     * loginTask returns the block the screen would launch. Invoking it with the runBlocking scope
     * runs it to the end before any assertion.
     */
    private fun login(form: Form, navigator: Navigator, session: SessionManager = tenant.session) = runBlocking {
        val screen = LoginScreen(SignedInTenant.TENANT_ID)
        screen.loginTask(
            tenant.switcher, session, navigator, FocusRequester(), form.password, form.isProcessing,
            form.errorMessage, form.username, form.rememberMe
        ).invoke(this)
    }

    @Test
    fun `a local user signs in and gets the menu with their rights`() {
        val navigator = testNavigator(LoginScreen(SignedInTenant.TENANT_ID))
        val form = Form("kasir", "rahasia")
        login(form, navigator)

        // Success moves to the home screen. The session then holds the user's id, name and level,
        // plus the access rights looked up for that level.
        assertIs<ScreenHome>(navigator.lastItem)
        assertNull(form.errorMessage.value)
        with(tenant.session) {
            assertEquals("K01", userId)
            assertEquals("kasir", userName)
            assertEquals("Kasir", level)
            assertEquals("Kasir", currentHakAkses?.level)
        }
    }

    @Test
    fun `a wrong password and empty fields show their messages and stay on the login`() {
        val navigator = testNavigator(LoginScreen(SignedInTenant.TENANT_ID))

        val wrong = Form("kasir", "salah")
        login(wrong, navigator)
        assertEquals("Username atau password salah", wrong.errorMessage.value)
        assertEquals("", wrong.password.value, "the password is cleared for a retry")
        assertEquals("kasir", wrong.username.value)

        val empty = Form("", "  ")
        login(empty, navigator)
        assertEquals("Username dan password harus diisi", empty.errorMessage.value)

        assertIs<LoginScreen>(navigator.lastItem)
        // Neither failure navigates: the stack still holds only the login screen, and no user id
        // was stored.
        assertEquals(1, navigator.size)
        assertNull(tenant.session.userId)
        // The processing flag is back to false after a failure.
        assertEquals(false, wrong.isProcessing.value)
    }

    @Test
    fun `remember me refills the login after a restart`() {
        // Both the session flag and the form checkbox are set, so this login stores the name and
        // password.
        tenant.session.rememberMeUser = true
        login(Form("kasir", "rahasia", remember = true), testNavigator(LoginScreen(SignedInTenant.TENANT_ID)))

        // A new start reads the session file again.
        val restarted = SessionManager(tenant.dir)
        val username = mutableStateOf("")
        val password = mutableStateOf("")
        val rememberMe = mutableStateOf(false)
        val users = mutableStateOf<List<String>?>(null)
        val navigator = testNavigator(LoginScreen())
        runBlocking {
            // The loader fills the name, password and checkbox from the restarted session, and
            // fills the list of local user names. The null-valued states are other screen holders
            // the test does not check.
            loadSavedLogin(
                restarted, navigator, tenant.switcher, mutableStateOf(null), mutableStateOf(null),
                username, rememberMe, password, users, mutableStateOf(null)
            )
        }
        assertEquals("kasir", username.value)
        assertEquals("rahasia", password.value)
        assertTrue(rememberMe.value)
        // The list is sorted before comparing, so the order the loader returns does not matter;
        // admin and kasir are the fixture's users.
        assertEquals(listOf("admin", "kasir"), users.value?.sorted())
        assertIs<LoginScreen>(navigator.lastItem)

        // Without "Ingat Saya" the next login forgets them.
        restarted.rememberMeUser = false
        login(Form("kasir", "rahasia"), testNavigator(LoginScreen()), restarted)
        // A login with the flag off removes the stored password from the session file.
        assertNull(SessionManager(tenant.dir).rememberedPassword)
    }

    @Test
    fun `without a tenant or user the login goes to the master login`() {
        val navigator = testNavigator(LoginScreen())
        runBlocking {
            // A session on an empty new directory has no tenant and no user, so the loader sends
            // the navigator to the master login.
            loadSavedLogin(
                SessionManager(kotlin.io.path.createTempDirectory().toFile()), navigator, tenant.switcher,
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableStateOf(false),
                mutableStateOf(""), mutableStateOf(null), mutableStateOf(null)
            )
        }
        assertIs<LoginMasterScreen>(navigator.lastItem)
    }

    @Test
    fun `logout clears the user and returns to the user login of the same tenant`() {
        tenant.session.rememberMeUser = true
        val navigator = testNavigator(LoginScreen(SignedInTenant.TENANT_ID))
        login(Form("kasir", "rahasia", remember = true), navigator)

        // Logout keeps the tenant id but drops the user, its rights and the remembered password.
        // It then leaves the stack holding only a user login for the same tenant.
        MainScreen.logoutUser(tenant.session, navigator)

        with(SessionManager(tenant.dir)) {
            assertNull(userId)
            assertNull(userName)
            assertNull(currentHakAkses)
            assertNull(rememberedPassword)
            assertEquals(SignedInTenant.TENANT_ID, id)
        }
        val screen = assertIs<LoginScreen>(navigator.items.single())
        assertEquals(SignedInTenant.TENANT_ID, screen.id)
    }

    @Test
    fun `switching tenant clears the session and returns to the master login`() {
        val navigator = testNavigator(LoginScreen(SignedInTenant.TENANT_ID))
        login(Form("kasir", "rahasia"), navigator)

        // Switching tenant also clears the tenant id and the master email. It ends on a master
        // login whose autoLogin is false.
        runBlocking { logoutToMasterLogin(tenant.session, navigator) }

        with(SessionManager(tenant.dir)) {
            assertNull(id)
            assertNull(muEmail)
            assertNull(userId)
        }
        val master = assertIs<LoginMasterScreen>(navigator.lastItem)
        assertEquals(false, master.autoLogin, "no automatic master login after switching tenant")
    }
}
