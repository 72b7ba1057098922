package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity
import java.sql.ResultSet

/** The `users` table read as [UserEntity] rows (login, authorisation, report filters). */
class UserDao(private val db: KeikoDatabase) {
    /** The users that may sign in, by user name. */
    fun getActiveUsers(): List<UserEntity> =
        db.query("SELECT id, user_id, user_name, password, level FROM users WHERE is_active = 1 ORDER BY user_name", map = ::row)

    /** Every user, by user id. */
    fun selectAll(): List<UserEntity> =
        db.query("SELECT id, user_id, user_name, password, level FROM users ORDER BY user_id", map = ::row)

    /**
     * Shared by both queries. level is the only nullable field; a NULL in the other columns throws
     * when the row is mapped.
     */
    private fun row(rs: ResultSet) = UserEntity(
        id = rs.getString("id"),
        userId = rs.getString("user_id"),
        userName = rs.getString("user_name"),
        password = rs.getString("password"),
        level = rs.getString("level")
    )
}
