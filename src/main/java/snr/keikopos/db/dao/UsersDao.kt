/*
 * Reads and writes the users table as user master data. Local inserts and edits set is_synced to 0
 * and stamp updated_at with the current time. replaceAll instead rewrites the whole table from the
 * server's list with is_synced 1.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.UsersModel

/** The `users` table read and written as [UsersModel] (user master data). */
class UsersDao(private val db: KeikoDatabase) {
    fun getAll(): List<UsersModel> =
        db.query("SELECT id, user_id, user_name, password, level, no_hp FROM users ORDER BY user_id") {
            UsersModel(
                id = it.getString("id"),
                userId = it.getString("user_id"),
                userName = it.getString("user_name"),
                password = it.getString("password"),
                level = it.getString("level"),
                noHP = it.getString("no_hp")
            )
        }

    fun insert(u: UsersModel) {
        db.execute(
            """INSERT INTO users (id, user_id, user_name, password, level, no_hp, is_synced, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, 0, ?)""",
            u.id, u.userId, u.userName, u.password, u.level, u.noHP, System.currentTimeMillis()
        )
    }

    /**
     * Finds the row by u.id and overwrites every other column, password included, from u. When no
     * row has that id, nothing changes.
     */
    fun update(u: UsersModel) {
        db.execute(
            """UPDATE users SET user_id = ?, user_name = ?, password = ?, level = ?, no_hp = ?, is_synced = 0,
                updated_at = ? WHERE id = ?""",
            u.userId, u.userName, u.password, u.level, u.noHP, System.currentTimeMillis(), u.id
        )
    }

    /** Replaces every user with [users], as the server has them (so they count as synced). */
    fun replaceAll(users: List<UsersModel>) = db.transaction {
        db.execute("DELETE FROM users")
        val now = System.currentTimeMillis()
        // A user with an empty id is stored under its userId. Every row shares one timestamp. A
        // row that clashes on a unique key with one inserted earlier in the loop replaces it.
        users.forEach { u ->
            db.execute(
                """INSERT OR REPLACE INTO users (id, user_id, user_name, password, level, no_hp, is_synced, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?, 1, ?)""",
                u.id.ifEmpty { u.userId }, u.userId, u.userName, u.password, u.level, u.noHP, now
            )
        }
    }
}
