package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.HakAksesModel

class HakAksesDao(private val db: KeikoDatabase) {
    /**
     * Soft-deleted access levels (is_deleted not 0) are left out.
     */
    fun getAll(): List<HakAksesModel> = db.query("SELECT id, level, akses FROM hak_akses WHERE is_deleted = 0 ORDER BY id") {
        HakAksesModel(it.getString("id"), it.getString("level"), it.getString("akses"))
    }

    /** Replaces every access level with [list], as the server has them (so they count as synced). */
    fun replaceAll(list: List<HakAksesModel>) = db.transaction {
        // Delete and inserts run in one db.transaction. An empty [list] leaves no access levels at
        // all.
        db.execute("DELETE FROM hak_akses")
        // One timestamp for the whole batch.
        val now = System.currentTimeMillis()
        // OR REPLACE means a duplicate id in [list] keeps only its last entry.
        list.forEach {
            db.execute(
                "INSERT OR REPLACE INTO hak_akses (id, level, akses, is_synced, updated_at) VALUES (?, ?, ?, 1, ?)",
                it.id, it.level, it.akses, now
            )
        }
    }
}
