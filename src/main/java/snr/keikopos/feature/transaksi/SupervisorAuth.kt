package snr.keikopos.feature.transaksi

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.shared.AuthState

/**
 * Guards an action of a transaction screen: a user whose rights hold "Editing" runs it at once,
 * anyone else only after a supervisor picked in the popup has entered their password. The popup's
 * state lives in the screen's state, read by [read] and written by [write]. The action gets the
 * supervisor's name (null when the user's own rights let it run).
 */
class SupervisorAuth(
    private val sessionManager: SessionManager,
    private val read: () -> AuthState,
    private val write: (AuthState) -> Unit
) {
    /**
     * Only one action waits at a time; a second check before confirm replaces the first.
     */
    private var pendingAction: ((String?) -> Unit)? = null

    fun check(action: (String?) -> Unit) {
        if (sessionManager.currentHakAkses?.hasPermission("Editing") == true) {
            action(null)
        } else {
            pendingAction = action
            // A fresh AuthState drops any earlier chosen supervisor, typed password and error.
            write(AuthState(isShowAuthPopup = true))
        }
    }

    fun onUserSelected(user: UserEntity) = write(read().copy(selectedAuthUser = user, authErrorMessage = null))

    fun onPasswordChange(value: String) = write(read().copy(authPasswordInput = value, authErrorMessage = null))

    fun close() {
        pendingAction = null
        write(read().copy(isShowAuthPopup = false))
    }

    fun confirm() {
        // With no supervisor chosen, confirm does nothing and shows no error.
        val user = read().selectedAuthUser ?: return
        if (user.password == read().authPasswordInput) {
            val action = pendingAction
            // Cleared and the popup closed before the action runs, so a second confirm cannot run
            // it twice.
            pendingAction = null
            write(read().copy(isShowAuthPopup = false))
            action?.invoke(user.userName)
        } else {
            write(read().copy(authErrorMessage = "Password salah"))
        }
    }
}
