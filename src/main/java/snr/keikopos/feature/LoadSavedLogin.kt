package snr.keikopos.feature

import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.RepositorySwitcher

// --- Logic: memuat ID user aktif + mengisi kredensial dan daftar user yang tersimpan ---
private suspend fun loadSavedLogin(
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
        writeSelectedBranchId(selectedBranchIdState, sessionManager.userId)
    }

    // kalau masih kosong setelah load session -> wajib lewat LoginMasterScreen
    if (readSelectedBranchId(selectedBranchIdState) == null) {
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
    if (!rememberedUsername.isNullOrEmpty()) {
        writeUsername(usernameState, rememberedUsername)
        writeRememberMe(rememberMeState, true)
    }

    val rememberedPassword = sessionManager.rememberedPassword
    if (!rememberedPassword.isNullOrEmpty()) {
        writePassword(passwordState, rememberedPassword)
        writeRememberMe(rememberMeState, true)
    }

    // ============================================================
    // 4) LOAD USER LIST (LOCAL ONLY)
    // ============================================================
    try {
        val local = repositorySwitcher.localUserRepository
        val activeList = local.getActiveUsers()

        // Hasilkan daftar username
        val names = activeList.map { it.userName }
        writeUserList(userListState, names)

        if (activeList.isEmpty()) {
            writeErrorMessage(errorMessageState, "Daftar user tidak ditemukan.")
        }

        // Jika username kosong dan hanya 1 user, auto isi username + password
        if (readUsername(usernameState).isEmpty() && activeList.size == 1) {
            writeUsername(usernameState, activeList.first().userName)
            writePassword(passwordState, activeList.first().password)
        }
    } catch (e: Exception) {
        writeErrorMessage(errorMessageState, "Gagal mengambil daftar user: ${e.message}")
        writeUserList(userListState, emptyList())
    }
}
