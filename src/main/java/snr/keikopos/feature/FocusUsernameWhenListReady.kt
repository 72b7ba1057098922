package snr.keikopos.feature

// Fokus otomatis ke username saat daftar user sudah tersedia
private suspend fun focusUsernameWhenListReady(
    usernameFocus: androidx.compose.ui.focus.FocusRequester,
    userListState: androidx.compose.runtime.MutableState<List<String>?>
) {
    val list = readUserList(userListState)
    if (list != null) {
        kotlinx.coroutines.delay(100)
        usernameFocus.requestFocus()
    }
}
