/*
 * The cashier login screen. On first composition, loadSavedLogin works out the tenant id from the
 * constructor or the session and sends the user to the master login when there is none. It then
 * fills in any remembered credentials and loads the names of the active local users for the
 * username dropdown. A login starts from the button (through loginTask) or from Enter in the
 * password field (through handleEnterToSubmit). Both paths end in doLogin, which pushes ScreenHome
 * on success. All screen state lives in remembered MutableStates that are passed by reference to
 * the top-level functions below, which change it through the small read and write helpers.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * User (cashier) login of the signed-in tenant [id]: picks a local user, checks the password
 * against the local users and opens the menu. Without a tenant it goes to the master login.
 */
class LoginScreen(val id: String? = null) : Screen {
    // A login screen can stand twice in the stack (splash, then after the master login).
    override val key: ScreenKey = uniqueScreenKey

    /**
     * Every state object is created with remember, so it lasts across recompositions. The same
     * instances are handed to the top-level functions, and their writes redraw this content.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val sessionManager = LocalSessionManager.current
        val repositorySwitcher = LocalRepositorySwitcher.current

        // Starts from the constructor id. loadSavedLogin replaces it with the session's user id
        // only when it is null or blank.
        val selectedBranchIdState = remember { mutableStateOf(id) }
        val masterEmailState = remember { mutableStateOf<String?>(null) }
        val usernameState = remember { mutableStateOf("") }
        val passwordState = remember { mutableStateOf("") }
        // Starts from the session's flag. loadSavedLogin can turn it on when it finds a remembered
        // name or password.
        val rememberMeState = remember { mutableStateOf(sessionManager.rememberMeUser) }
        // null means not loaded yet. loadSavedLogin always sets a list, and sets an empty one on
        // failure, which is what lets focusUsernameWhenListReady act.
        val userListState = remember { mutableStateOf<List<String>?>(null) }
        val errorMessageState = remember { mutableStateOf<String?>(null) }
        // True while doLogin runs. It disables the login and tenant buttons and makes the Enter
        // handler let the key pass through.
        val isProcessingState = remember { mutableStateOf(false) }
        val usernameFocus = remember { FocusRequester() }
        val passwordFocus = remember { FocusRequester() }
        // Plain local state for the dropdown. Only this composable reads it.
        var showUserMenu by remember { mutableStateOf(false) }

        // Keyed on Unit, so it runs once each time this content enters composition, not on
        // recomposition.
        LaunchedEffect(Unit) {
            loadSavedLogin(
                sessionManager, navigator, repositorySwitcher, selectedBranchIdState, masterEmailState,
                usernameState, rememberMeState, passwordState, userListState, errorMessageState
            )
        }
        // Restarts whenever the list value changes. The first run, with a null list, does nothing.
        LaunchedEffect(userListState.value) { focusUsernameWhenListReady(usernameFocus, userListState) }
        // The login use case saves or forgets the credentials by this choice.
        LaunchedEffect(rememberMeState.value) { sessionManager.rememberMeUser = rememberMeState.value }

        // Checks the processing flag before launching. doLogin itself sets the flag only after its
        // blank-field check.
        val startLogin = {
            if (!readIsProcessing(isProcessingState)) {
                // loginTask returns the coroutine body, and the launch runs it in the
                // composition's scope, so it is cancelled when the screen leaves composition.
                scope.launch(
                    block = loginTask(
                        repositorySwitcher, sessionManager, navigator, usernameFocus, passwordState,
                        isProcessingState, errorMessageState, usernameState, rememberMeState
                    )
                )
            }
        }

        CommonGradientBackground(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The card takes 30% of the width on wide screens and the full width otherwise.
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxWidth(if (CommonUiDimens.isWideScreen()) 0.3f else 1f)
                    .padding(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        modifier = Modifier.size(56.dp),
                        shape = RoundedCornerShape(28.dp),
                        color = MaterialTheme.colorScheme.secondary
                    ) {}
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Login User",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    // The master email line shows only when a non-blank email has been loaded.
                    masterEmailState.value?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    Box(modifier = Modifier.fillMaxWidth()) {
                        // onPreviewKeyEvent sees keys before the field does. Enter is consumed
                        // there and moves focus to the password field instead of reaching the text
                        // field.
                        OutlinedTextField(
                            value = usernameState.value,
                            onValueChange = { writeUsername(usernameState, it) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(usernameFocus)
                                .onPreviewKeyEvent { handlePasswordEnterKey(it, passwordFocus) },
                            label = { Text("Username") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            trailingIcon = {
                                if (!readUserList(userListState).isNullOrEmpty()) {
                                    // The dropdown arrow shows only when at least one user name
                                    // has been loaded.
                                    IconButton(onClick = { showUserMenu = true }) {
                                        Icon(Icons.Default.ArrowDropDown, contentDescription = "Pilih user")
                                    }
                                }
                            }
                        )
                        // Picking a name replaces the username, clears any typed or remembered
                        // password, and moves focus to the password field.
                        DropdownMenu(expanded = showUserMenu, onDismissRequest = { showUserMenu = false }) {
                            readUserList(userListState).orEmpty().forEach { name ->
                                DropdownMenuItem(
                                    text = { Text(name) },
                                    onClick = {
                                        showUserMenu = false
                                        writeUsername(usernameState, name)
                                        writePassword(passwordState, "")
                                        passwordFocus.requestFocus()
                                    }
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Enter in this field submits through handleEnterToSubmit, which shares the
                    // processing guard with the button.
                    OutlinedTextField(
                        value = passwordState.value,
                        onValueChange = { writePassword(passwordState, it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(passwordFocus)
                            .onPreviewKeyEvent {
                                handleEnterToSubmit(
                                    it, scope, repositorySwitcher, sessionManager, this@LoginScreen, navigator,
                                    usernameFocus, passwordState, isProcessingState, errorMessageState,
                                    usernameState, rememberMeState
                                )
                            },
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only writes the state. The LaunchedEffect keyed on this value copies it
                        // into the session.
                        Checkbox(checked = rememberMeState.value, onCheckedChange = { writeRememberMe(rememberMeState, it) })
                        Text("Ingat Saya", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                    }

                    // The banner shows while an error message is set. doLogin clears the message
                    // at the start of each real attempt.
                    AnimatedVisibility(visible = errorMessageState.value != null) {
                        errorMessageState.value?.let { CommonErrorBanner(it, Modifier.padding(vertical = 8.dp)) }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Disabled and showing a loading state while a login runs, so a click cannot
                    // start a second attempt.
                    CommonPrimaryButton(
                        text = "LOGIN",
                        onClick = { startLogin() },
                        enabled = !isProcessingState.value,
                        isLoading = isProcessingState.value
                    )

                    // Clears the session and opens the master login. It is disabled while a login
                    // runs.
                    TextButton(
                        onClick = { scope.launch { logoutToMasterLogin(sessionManager, navigator) } },
                        modifier = Modifier.padding(top = 8.dp),
                        enabled = !isProcessingState.value
                    ) {
                        Text("Ganti Tenant (Login Master)")
                    }
                }
            }
        }
    }
}

// --- State readers and writers used by the login logic below ---
private fun readSelectedBranchId(state: MutableState<String?>): String? = state.value?.takeIf { it.isNotBlank() }
private fun writeSelectedBranchId(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeMasterEmail(state: MutableState<String?>, value: String?) { state.value = value }
private fun readUsername(state: MutableState<String>): String = state.value
private fun writeUsername(state: MutableState<String>, value: String) { state.value = value }
private fun writePassword(state: MutableState<String>, value: String) { state.value = value }
private fun writeRememberMe(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Returns the raw value, so callers tell "not loaded" (null) apart from "no users" (empty).
 */
private fun readUserList(state: MutableState<List<String>?>): List<String>? = state.value
private fun writeUserList(state: MutableState<List<String>?>, value: List<String>) { state.value = value }
private fun writeErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun readIsProcessing(state: MutableState<Boolean>): Boolean = state.value

// --- Logic: memuat ID user aktif + mengisi kredensial dan daftar user yang tersimpan ---
internal suspend fun loadSavedLogin(
    sessionManager: SessionManager,
    navigator: cafe.adriel.voyager.navigator.Navigator,
    repositorySwitcher: RepositorySwitcher,

    selectedBranchIdState: androidx.compose.runtime.MutableState<String?>,
    masterEmailState: androidx.compose.runtime.MutableState<String?>,

    usernameState: androidx.compose.runtime.MutableState<String>,
    rememberMeState: androidx.compose.runtime.MutableState<Boolean>,
    passwordState: androidx.compose.runtime.MutableState<String>,

    userListState: androidx.compose.runtime.MutableState<List<String>?>,
    errorMessageState: androidx.compose.runtime.MutableState<String?>
) {
    // ============================================================
    // 1) LOAD ID USER AKTIF (LOCAL ONLY)
    // ============================================================
    // kalau state masih kosong, coba isi dari session
    if (readSelectedBranchId(selectedBranchIdState) == null) {
        // The session value can be null or blank. readSelectedBranchId treats both as missing.
        writeSelectedBranchId(selectedBranchIdState, sessionManager.userId)
    }

    // kalau masih kosong setelah load session -> wajib lewat LoginMasterScreen
    if (readSelectedBranchId(selectedBranchIdState) == null) {
        // Pushes onto the navigation stack, so this screen stays beneath it. The return skips
        // every later step, so nothing else is loaded.
        navigator.push(LoginMasterScreen())
        return
    }

    // ============================================================
    // 2) LOAD MASTER EMAIL
    // ============================================================
    writeMasterEmail(masterEmailState, sessionManager.muEmail)

    // ============================================================
    // 3) PRELOAD CREDENTIAL (local session)
    // ============================================================
    val rememberedUsername = sessionManager.rememberedUserName
    // A remembered name also switches "remember me" on.
    if (!rememberedUsername.isNullOrEmpty()) {
        writeUsername(usernameState, rememberedUsername)
        writeRememberMe(rememberMeState, true)
    }

    // Handled separately from the name, so a stored password alone also fills the field and
    // switches "remember me" on.
    val rememberedPassword = sessionManager.rememberedPassword
    if (!rememberedPassword.isNullOrEmpty()) {
        writePassword(passwordState, rememberedPassword)
        writeRememberMe(rememberMeState, true)
    }

    // ============================================================
    // 4) LOAD USER LIST (LOCAL ONLY)
    // ============================================================
    try {
        // The list comes from the local user repository.
        val local = repositorySwitcher.localUserRepository
        val activeList = local.getActiveUsers()

        // Hasilkan daftar username
        val names = activeList.map { it.userName }
        // Written even when empty. A non-null list lets the focus effect run.
        writeUserList(userListState, names)

        if (activeList.isEmpty()) {
            // Sets the message but keeps going, so the form stays usable for typing a name.
            writeErrorMessage(errorMessageState, "Daftar user tidak ditemukan.")
        }

        // Jika username kosong dan hanya 1 user, auto isi username + password
        if (readUsername(usernameState).isEmpty() && activeList.size == 1) {
            // Runs only when no name was remembered and exactly one user is active. It fills that
            // user's name and password.
            writeUsername(usernameState, activeList.first().userName)
            writePassword(passwordState, activeList.first().password)
        }
    } catch (e: Exception) {
        // On any exception, the list becomes empty. That hides the dropdown arrow and still lets
        // the focus effect run.
        writeErrorMessage(errorMessageState, "Gagal mengambil daftar user: ${e.message}")
        writeUserList(userListState, emptyList())
    }
}

/**
 * Runs one login attempt. with(screen) only supplies a receiver, and return@with leaves early on
 * blank input before the processing flag is set.
 */
private suspend fun doLogin(
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    screen: LoginScreen,
    navigator: Navigator,
    usernameFocus: FocusRequester,
    password: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    rememberMe: MutableState<Boolean>,
) = with(screen) {
    // Blank or whitespace-only input stops here with a message. The processing flag is never set,
    // so the finally block is not needed on this path.
    if (username.value.isBlank() || password.value.isBlank()) {
        errorMessage.value = "Username dan password harus diisi"
        return@with
    }
    // Set before the use case runs, and cleared in the finally block on every later path.
    isProcessing.value = true
    errorMessage.value = null

    try {
        // A new use case is built for each attempt from the current auth repository and the
        // session.
        val loginUseCase =
            LoginUseCase(repositorySwitcher.authRepository, sessionManager)
        val result = loginUseCase.execute(
            username = username.value,
            password = password.value
        )

        // Success pushes the home screen on top of this one.
        result.onSuccess { session ->
            navigator.push(ScreenHome())
        }.onFailure { error ->
            errorMessage.value = error.message ?: "Login gagal"
            // On a failed Result, the password is cleared and focus returns to the username, with
            // the Result's message (or "Login gagal") shown.
            password.value = ""
            usernameFocus.requestFocus()
        }
    } catch (e: Exception) {
        // A thrown exception, as opposed to a failed Result, shows a generic message and leaves
        // the fields as they are.
        errorMessage.value = "Koneksi error"
    } finally {
        // Reset on success, on failure and on exception alike, so the button is enabled again.
        isProcessing.value = false
    }
}

// Coroutine body launched from the login screen to run the login.
internal fun LoginScreen.loginTask(
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    navigator: Navigator,
    usernameFocus: FocusRequester,
    password: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    rememberMe: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    doLogin(
        repositorySwitcher,
        sessionManager,
        this@loginTask,
        navigator,
        usernameFocus,
        password,
        isProcessing,
        errorMessage,
        username,
        rememberMe,
    )
}

// Enter menjalankan login, kecuali sedang memproses
private fun handleEnterToSubmit(
    ev: KeyEvent,
    scope: kotlinx.coroutines.CoroutineScope,
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    screen: LoginScreen,
    navigator: cafe.adriel.voyager.navigator.Navigator,
    usernameFocus: FocusRequester,
    passwordState: androidx.compose.runtime.MutableState<String>,
    isProcessingState: androidx.compose.runtime.MutableState<Boolean>,
    errorMessageState: androidx.compose.runtime.MutableState<String?>,
    usernameState: androidx.compose.runtime.MutableState<String>,
    rememberMeState: androidx.compose.runtime.MutableState<Boolean>
): Boolean {
    // Reacts only to key-down, so releasing the key does not act a second time. Both the main
    // Enter key and the numpad Enter count.
    if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
        // While processing, the function returns false and the key goes on to the text field
        // unhandled.
        if (!readIsProcessing(isProcessingState)) {
            scope.launch {
                doLogin(
                    repositorySwitcher,
                    sessionManager,
                    screen,
                    navigator,
                    usernameFocus,
                    passwordState,
                    isProcessingState,
                    errorMessageState,
                    usernameState,
                    rememberMeState
                )
            }
            // Returning true consumes the key, so the text field never receives the Enter.
            return true
        }
    }
    return false
}

// Tangkap Enter di usernameFocus → jump ke passwordFocus
private fun handlePasswordEnterKey(ev: KeyEvent, passwordFocus: FocusRequester): Boolean {
    // Key-down of either Enter key moves focus to the password field and consumes the event.
    if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
        passwordFocus.requestFocus()
        return true
    }
    return false
}

// Fokus otomatis ke username saat daftar user sudah tersedia
private suspend fun focusUsernameWhenListReady(
    usernameFocus: androidx.compose.ui.focus.FocusRequester,
    userListState: androidx.compose.runtime.MutableState<List<String>?>
) {
    // A null list means loading has not finished, so focus is left alone.
    val list = readUserList(userListState)
    if (list != null) {
        // Waits 100 ms before requesting focus. A new list value restarts the LaunchedEffect and
        // cancels this wait.
        kotlinx.coroutines.delay(100)
        usernameFocus.requestFocus()
    }
}

// --- Helper: logout lalu kembali ke LoginMasterScreen ---
internal suspend fun logoutToMasterLogin(
    sessionManager: SessionManager,
    navigator: cafe.adriel.voyager.navigator.Navigator
) {
    // The session is cleared first, so the master login does not start with the old tenant's
    // session.
    sessionManager.clear()

    // kembali ke LoginMasterScreen
    navigator.push(LoginMasterScreen(false))
}
