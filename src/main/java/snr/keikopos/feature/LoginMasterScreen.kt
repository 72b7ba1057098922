/*
 * A Voyager screen that signs a master account in, either from the form or automatically with
 * saved credentials, and then prepares the local session before handing over to the per-user
 * login. Both entry points go through performLogin. It calls the auth repository and stores the
 * account, token and list data in SessionManager. It then checks the signed license token, seeds
 * the local database, rebuilds the repository switcher with a new HTTP client, runs the sync, and
 * pushes LoginScreen with the user id. Four Compose state values choose between two layouts: a
 * progress card while verifying or syncing, and the login form otherwise.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.db.seeder.ConnectedAccountSeeder
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.HakAksesModel
import snr.keikopos.security.isSignedLicenseTokenValid
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.BaseUrl
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncProgress

/**
 * When autoLogin is false, saved credentials are never used to sign in on their own, and the
 * screen opens directly on the form instead of the loading card.
 */
class LoginMasterScreen(
    val autoLogin: Boolean = true
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator, so the
        // screen must always be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        // Coroutines started from button clicks run in this scope, so they are cancelled if
        // Content leaves composition before they finish.
        val scope = rememberCoroutineScope()
        val sessionManager = SessionManager.getInstance()
        
        val switcher = LocalRepositorySwitcher.current
        // remember has no keys, so the repository taken on first composition is the one every
        // login attempt uses, even after the switcher is rebuilt in step 6.
        val authRepository = remember { switcher.authRepository }

        // --- State UI ---
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        // Starts from the stored flag. The current value is written back to the session only after
        // a successful server login, at step 2.
        var rememberMe by remember { mutableStateOf(sessionManager.isRememberMeMaster) }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        var isProcessing by remember { mutableStateOf(false) }

        // --- State Khusus ---
        var showInitialLoading by remember {
            // True only when auto-login is enabled, the remember flag is set and both saved
            // credentials are non-blank. These are the same conditions the LaunchedEffect checks,
            // so the form is not drawn for a moment before auto-login starts. Every failure path
            // sets this back to false so the form can appear.
            mutableStateOf(
                autoLogin &&
                sessionManager.isRememberMeMaster &&
                !sessionManager.muEmail.isNullOrBlank() &&
                !sessionManager.muPassword.isNullOrBlank()
            )
        }
        // Any non-null value also forces the progress card, so the manual login path shows the
        // sync view too, not only auto-login.
        var syncMessage by remember { mutableStateOf<String?>(null) }

        // --- FUNGSI LOGIN UTAMA (PUSAT LOGIKA) ---
        // Fungsi ini akan dipanggil oleh Tombol Login Manual DAN Auto Login
        suspend fun performLogin(targetEmail: String, targetPassword: String) {
            // 1. Validasi Input
            if (targetEmail.isBlank() || targetPassword.isBlank()) {
                // A whitespace-only email or password counts as blank. This branch makes no
                // network call and does not touch isProcessing. The auto-login path never reaches
                // it, because the LaunchedEffect already rejects blank saved values.
                errorMessage = "Masukkan Email dan Password"
            } else {
                // isProcessing disables every button and shows the spinner on LOGIN. The finally
                // at the end clears it on every exit, including the early returns for an invalid
                // license and a new tenant.
                isProcessing = true
                errorMessage = null

                // Any exception from steps 2 to 8 ends in the catch below with the server error
                // text. This covers the API call, seeding, OperationMode parsing and the sync
                // wait; only the user download in step 7 has its own catch.
                try {
                    // 2. Login API
                    val bootstrapResponse = authRepository.loginMaster(targetEmail, targetPassword)

                    val user = bootstrapResponse.user
                    // Both the success flag and a non-null user are required. Any other response
                    // falls through to the else branch with the server message.
                    if (bootstrapResponse.success && user != null) {
                        val gotUid = user.uid

                        // Trimming matters because this id is used three times: as the session id,
                        // as the prefix of the fallback Admin role id, and as the LoginScreen
                        // argument. For example, " u123 " becomes "u123" in all three places.
                        val finalUid = gotUid.trim()

                        // Only an accepted login reaches this point, so a failed attempt leaves
                        // the stored flag and saved credentials exactly as they were.
                        sessionManager.isRememberMeMaster = rememberMe

                        if (rememberMe) {
                            sessionManager.muEmail = targetEmail
                            sessionManager.muPassword = targetPassword
                        } else {
                            sessionManager.muEmail = null
                            // With the credentials cleared, the auto-login check on the next
                            // launch fails, even though the flag may still be read from the
                            // session.
                            sessionManager.muPassword = null
                        }

                        sessionManager.id = finalUid
                        // Safe calls keep a missing field as null instead of an empty string.
                        sessionManager.muType = user.type?.trim()
                        sessionManager.muNama = user.nama?.trim()
                        sessionManager.muExpired = user.expired?.trim()
                        sessionManager.muRegistered = user.registered?.trim()

                        // The stored token is replaced only when the response carries one;
                        // otherwise the value from an earlier session stays.
                        bootstrapResponse.token?.let { sessionManager.keikoToken = it }

                        // ganti dengan JWT yang sudah signed
                        bootstrapResponse.user?.licenseToken?.let { sessionManager.jwtToken = it }

                        // The token is read back from the session, not from the response. If the
                        // response had no licenseToken, the token kept from an earlier login is
                        // the one validated against this email.
                        val signedToken = sessionManager.jwtToken
                        val validSignedToken = if (
                            signedToken != null && isSignedLicenseTokenValid(signedToken, targetEmail)
                        ) {
                            signedToken
                        } else {
                            null
                        }

                        // A login with no valid license stops here, before any seeding or
                        // navigation. The session fields written above are kept, not rolled back.
                        if (validSignedToken == null) {
                            errorMessage = "Lisensi lokal belum valid. Hubungi admin / sync license."
                            showInitialLoading = false
                            return
                        }

                        // pakai token ini di seluruh repository / api client / LicenseAuth
                        sessionManager.jwtToken = validSignedToken

                        // 3. Ambil Data List
                        val usersList = bootstrapResponse.users
                        val perusahaanList = bootstrapResponse.perusahaan
                        // If the server sends no access rights, one Admin role is created with
                        // every key in HakAksesKeys, encoded as a JSON string array. For uid
                        // "u123", its id is "u123Admin".
                        val hakAksesList = bootstrapResponse.hakAkses.takeIf { it.isNotEmpty() }
                            ?: listOf(
                                HakAksesModel(
                                    "${finalUid}Admin",
                                    "Admin",
                                    Json.encodeToString(
                                        ListSerializer(String.serializer()),
                                        HakAksesKeys.allKeys
                                    )
                                )
                            )

                        // 4. Seeding Database Lokal
                        if (usersList.isEmpty()) {
                            // Tenant baru: buat data awal lalu berhenti tanpa navigasi
                            val newTenantSwitcher = RepositoryHelper.getSwitcher()
                            // An empty user list marks a new tenant. Starter data is seeded and
                            // the function returns without navigating. This text stays on screen
                            // in the error banner, so the user has to press LOGIN again to
                            // continue with the seeded data.
                            errorMessage = "Data Local User tidak ditemukan. Membuat data ..."
                            DbSeeder.seedNewTenant(DatabaseHelper.database, newTenantSwitcher)
                            showInitialLoading = false
                            return
                        }
                        // These two seeders run on every successful login that has users, before
                        // the session lists are replaced.
                        val database = DatabaseHelper.database
                        CoASeeder.seed(database)
                        ConnectedAccountSeeder.seed(database)

                        // 5. Update SessionManager
                        sessionManager.replaceUsers(usersList)
                        // These lists are updated only after the license and tenant checks pass,
                        // so a rejected login never replaces them.
                        sessionManager.replacePerusahaan(perusahaanList)
                        sessionManager.replaceHakAkses(hakAksesList)

                        // 6. INISIALISASI ULANG REPOSITORY SWITCHER
                        RepositoryHelper.resetSwitcher()
                        val repository: RepositorySwitcher
                        val currentBaseUrl = BaseUrl.BASE_URL
                        val currentRootUrl = BaseUrl.ROOT_URL
                        val authClient = HttpClient {
                            install(ContentNegotiation) {
                                // ignoreUnknownKeys lets extra fields in server JSON be skipped
                                // instead of failing decoding. isLenient accepts relaxed JSON
                                // syntax such as unquoted strings.
                                json(Json {
                                    ignoreUnknownKeys = true
                                    isLenient = true
                                })
                            }

                            defaultRequest {
                                // The token is read from the singleton on each request, not
                                // captured when the client is built. A later change to jwtToken
                                // therefore reaches requests made through this client. A null or
                                // blank token sends no Authorization header.
                                val jwt = SessionManager.getInstance().jwtToken
                                if (!jwt.isNullOrBlank()) {
                                    header("Authorization", "Bearer $jwt")
                                }
                            }
                        }
                        repository = RepositoryHelper.getSwitcher(authClient, currentBaseUrl, currentRootUrl)
                        // valueOf throws IllegalArgumentException if the stored mode string does
                        // not exactly match an OperationMode constant, and that exception ends in
                        // the outer catch.
                        repository.setMode(
                            snr.keikopos.shared.repository.OperationMode.valueOf(
                                sessionManager.operationMode
                            )
                        )

                        // 7. Download data user (Hanya jika bukan STAND_ALONE)
                        val currentMode = sessionManager.operationMode
                        // This is a plain string comparison, so the stored mode must be exactly
                        // "STAND_ALONE" to skip the download.
                        if (currentMode != "STAND_ALONE") {
                            // A failed user download is only printed, and login continues to the
                            // background sync with whatever users are already stored.
                            try {
                                syncMessage = "Mendownload data user..."
                                repository.userRepository.downloadDelta()
                            } catch (e: Exception) {
                                println("Initial sync failed: ${e.message}")
                            }
                        }

                        // Only the first company is used for store details, and missing address,
                        // phone or NPWP become empty strings. With no companies, the earlier store
                        // values are left unchanged.
                        val firstStore = perusahaanList.firstOrNull()
                        if (firstStore != null) {
                            sessionManager.storeName = firstStore.naPer
                            sessionManager.storeAddress = firstStore.alamat ?: ""
                            sessionManager.storePhone = firstStore.tlp ?: ""
                            sessionManager.storeNpwp = firstStore.npwp ?: ""
                        }

                        // Trigger download lainnya di background lewat Sync Manager
                        syncMessage = "Mendownload data master & transaksi..."

                        // Pesan sinkronisasi selama sync berjalan
                        val progressJob = scope.launch {
                            syncMessage = "Mendownload data master & transaksi..."
                        }

                        // The function suspends here until the sync finishes. Because syncMessage
                        // is non-null, the progress card is on screen and shows the collected
                        // progress during the wait.
                        BackgroundSyncManager.triggerImmediateSyncAndWait()

                        progressJob.cancel()
                        syncMessage = "Memproses data..."

                        // Jeda singkat sebelum navigasi
                        kotlinx.coroutines.delay(300)

                        // For auto-login, showInitialLoading is still true at this point, so the
                        // loading card stays on screen until the push takes effect.
                        syncMessage = null

                        // 8. Navigasi
                        navigator.push(LoginScreen(finalUid))

                    } else {
                        // The server's own message is preferred, and the generic wrong-credentials
                        // text is used only when it sends none.
                        errorMessage = bootstrapResponse.message ?: "Email atau Password salah."
                        showInitialLoading = false
                    }
                } catch (e: Exception) {
                    errorMessage = "Gagal menghubungi server: ${e.message}"
                    showInitialLoading = false
                    syncMessage = null
                } finally {
                    isProcessing = false
                }
            }
        }

        // Auto login dengan akun tersimpan
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs this once each time Content enters composition. The saved
            // values are copied into the fields, so that if this attempt fails, the form that
            // appears already holds them.
            if (autoLogin && sessionManager.isRememberMeMaster) {
                val savedEmail = sessionManager.muEmail
                val savedPassword = sessionManager.muPassword
                if (!savedEmail.isNullOrBlank() && !savedPassword.isNullOrBlank()) {
                    email = savedEmail
                    password = savedPassword
                    performLogin(savedEmail, savedPassword)
                }
            }
        }

        // --- UI ---
        CommonGradientBackground(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            if (showInitialLoading || syncMessage != null) {
                // This state lives only inside the loading branch, so it starts from a fresh
                // SyncProgress() each time the card appears.
                var currentProgress by remember { mutableStateOf(SyncProgress()) }

                LaunchedEffect(Unit) {
                    // The collection runs only while the card is composed. It is cancelled once
                    // both flags clear and the branch leaves composition.
                    BackgroundSyncManager.syncProgress.collect { currentProgress = it }
                }

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        modifier = Modifier.widthIn(max = 360.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Column(
                            modifier = Modifier.padding(32.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp)
                            // syncMessage is set only after the license and tenant checks pass, so
                            // the title moves from verifying to syncing once login has reached
                            // step 7.
                            Text(
                                text = if (syncMessage != null) "Sinkronisasi Data" else "Memverifikasi Akun",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // The bar appears only when both counts are positive, which avoids
                            // dividing by zero and drawing an empty bar. For example, 3 done of 12
                            // gives a progress value of 0.25.
                            if (currentProgress.totalCount > 0 && currentProgress.completedCount > 0) {
                                LinearProgressIndicator(
                                    progress = { currentProgress.completedCount.toFloat() / currentProgress.totalCount },
                                    modifier = Modifier.fillMaxWidth().height(8.dp),
                                    strokeCap = StrokeCap.Round
                                )
                            }
                            Text(
                                text = syncMessage ?: "Menghubungi server...",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else {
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
                            color = MaterialTheme.colorScheme.primary
                        ) {}
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "Login Master",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )

                        Spacer(modifier = Modifier.height(24.dp))

                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Text("Email", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
                            Spacer(modifier = Modifier.height(8.dp))
                            OutlinedTextField(
                                value = email,
                                onValueChange = { email = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("Masukkan email") },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                                )
                            )
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Text("Password", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
                            Spacer(modifier = Modifier.height(8.dp))
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("Masukkan password") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                                )
                            )
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Ticking this box changes only the local state. Nothing is stored
                            // until the next successful login.
                            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                            Text("Ingat Saya", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                        }

                        // The banner shows login errors and also the new-tenant message, because
                        // both are set through errorMessage.
                        AnimatedVisibility(visible = errorMessage != null) {
                            errorMessage?.let { CommonErrorBanner(it, Modifier.padding(vertical = 8.dp)) }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Disabling the button while isProcessing is true keeps a second
                        // performLogin from starting during the first.
                        CommonPrimaryButton(
                            text = "LOGIN",
                            onClick = {
                                scope.launch {
                                    performLogin(email, password)
                                }
                            },
                            enabled = !isProcessing,
                            isLoading = isProcessing
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Registration and password reset are disabled while a login runs, so they
                        // cannot be pushed on top of a sync in progress.
                        OutlinedButton(
                            onClick = { navigator.push(RegisterWithOtpScreen()) },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            enabled = !isProcessing,
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Daftar")
                        }

                        TextButton(
                            onClick = { navigator.push(ResetPasswordScreen()) },
                            modifier = Modifier.padding(top = 8.dp),
                            enabled = !isProcessing
                        ) {
                            Text("Lupa Password?")
                        }

                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Only the saved credentials are cleared; isRememberMeMaster
                                    // is kept. Because the auto-login check requires non-blank
                                    // credentials, the next launch still shows the form.
                                    sessionManager.muEmail = null
                                    sessionManager.muPassword = null
                                    email = ""
                                    password = ""
                                    errorMessage = null
                                }
                            },
                            modifier = Modifier.padding(top = 4.dp),
                            enabled = !isProcessing
                        ) {
                            Text("Hapus Data Login")
                        }
                    }
                }
            }
        }
    }
}
