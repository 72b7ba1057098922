package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel

/** Local users (kasir). A deleted user stays as an inactive row, so the deletion syncs. */
class UserRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    /**
     * Puts the user name, level and access rights of the session's [SessionManager.userId] back
     * into the session. Not suspending: MainScreen calls it from a plain function.
     */
    fun restoreSession(sm: SessionManager) {
        // An inactive or unknown user leaves the session unchanged.
        val user = db.select<UsersModel>("SELECT * FROM users WHERE user_id = ? AND is_active = 1", sm.userId)
            .firstOrNull() ?: return
        sm.userName = user.userName
        sm.level = user.level
        // The level may hold the access level's name or its id.
        sm.currentHakAkses = hakAksesOf(user.level)
    }

    /** The live access level named by a user's [level] (its level name or id). */
    internal fun hakAksesOf(level: String?): HakAksesModel? =
        db.select<HakAksesModel>("SELECT * FROM hak_akses WHERE is_deleted = 0 AND (level = ? OR id = ?)", level, level).firstOrNull()

    /** Users and access levels changed on the server since the last download. */
    suspend fun downloadDelta() {
        sync.download(USERS)
        sync.download(HAK_AKSES)
    }

    suspend fun getActiveUsers(): List<UsersModel> = withContext(Dispatchers.IO) {
        db.select<UsersModel>("SELECT * FROM users WHERE is_active = 1 ORDER BY user_id")
    }

    /** Saves [user]; a user id another row holds (a deleted user too) is refused: the user list is keyed by it. */
    suspend fun saveUser(user: UsersModel) = withContext(Dispatchers.IO) {
        // Checked against every row, inactive ones too, since deleted users stay as rows.
        check(db.query("SELECT 1 FROM users WHERE user_id = ? AND id <> ?", user.userId, user.id) { 1 }.isEmpty()) { "User id ${user.userId} sudah ada" }
        db.save("users", "id", user)
    }

    suspend fun deleteUser(id: String) = withContext(Dispatchers.IO) {
        // The row stays; the cleared flag and new updated_at make the next upload send the
        // deletion.
        db.execute("UPDATE users SET is_active = 0, is_synced = 0, updated_at = ? WHERE id = ?", System.currentTimeMillis(), id)
    }

    /** Sends the users saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { sync.upload(USERS) }

    /** The active user with this name and password, or null. */
    suspend fun validateUser(userName: String, password: String): UsersModel? = withContext(Dispatchers.IO) {
        db.select<UsersModel>("SELECT * FROM users WHERE user_name = ? AND password = ? AND is_active = 1", userName, password)
            .firstOrNull()
    }
}
