package snr.keikopos.feature

import snr.keikopos.data.SessionManager

// --- Helper: logout lalu kembali ke LoginMasterScreen ---
private suspend fun logoutToMasterLogin(
    sessionManager: SessionManager,
    navigator: cafe.adriel.voyager.navigator.Navigator
) {
    sessionManager.clear()

    // kembali ke LoginMasterScreen
    navigator.push(LoginMasterScreen(false))
}
