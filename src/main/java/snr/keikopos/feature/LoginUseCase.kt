package snr.keikopos.feature

import snr.keikopos.data.SessionManager
import snr.keikopos.models.UsersModel
import snr.keikopos.shared.repository.AuthRepository

/**
 * User (kasir) login against the tenant's local users. On success the session holds the user,
 * their level and access rights; with "Ingat Saya" ([SessionManager.rememberMeUser]) it also keeps
 * the name and password for the next start, otherwise it forgets them.
 */
class LoginUseCase(
    private val authRepository: AuthRepository,
    private val sessionManager: SessionManager,
) {
    suspend fun execute(username: String, password: String): Result<UsersModel> {
        // Only the username is trimmed; the password goes to the lookup exactly as typed. A null
        // result (no match) returns a failure before any session field is written.
        val (user, hakAkses) = authRepository.loginLocalUser(username.trim(), password)
            ?: return Result.failure(IllegalArgumentException("Username atau password salah"))
        sessionManager.userId = user.userId
        sessionManager.userName = user.userName
        sessionManager.level = user.level
        sessionManager.currentHakAkses = hakAkses
        // The remembered name is the stored user.userName, not the typed text. The remembered
        // password is the raw typed value.
        if (sessionManager.rememberMeUser) {
            sessionManager.rememberedUserName = user.userName
            sessionManager.rememberedPassword = password
        } else {
            sessionManager.rememberedUserName = null
            sessionManager.rememberedPassword = null
        }
        return Result.success(user)
    }
}
