package snr.keikopos.db.dao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.shared.repository.markDeleted

class JenisDao(private val db: KeikoDatabase) {
    /**
     * Write counter. Each new value makes [all] run the query again. Only writes through this DAO
     * bump it, so changes made elsewhere show only after the next change here.
     */
    private val changes = MutableStateFlow(0)
    /**
     * flowOn(IO) keeps the query off the collector's thread. A StateFlow can skip values, so quick
     * successive writes may give a single re-query showing all of them.
     */
    private val all: Flow<List<JenisEntity>> = changes.map { rows() }.flowOn(Dispatchers.IO)

    /** Every jenis by kode; emits again after each change made through this DAO. */
    fun selectAll(): Flow<List<JenisEntity>> = all

    /** Inserts [e], or replaces the row with its kode, and marks it as a local change. */
    fun upsert(e: JenisEntity) {
        db.execute(
            "INSERT OR REPLACE INTO jenis (kode, nama, is_synced, updated_at) VALUES (?, ?, 0, ?)",
            e.kode, e.nama, System.currentTimeMillis()
        )
        // Bumped after the write, so the re-query sees the new row.
        changes.update { it + 1 }
    }

    /** Marks the jenis [kode] deleted, a local change that syncs. */
    fun delete(kode: String) {
        db.markDeleted("jenis", "kode", kode, true)
        // Bumped so collectors of selectAll re-read after the delete.
        changes.update { it + 1 }
    }

    private fun rows() = db.query("SELECT kode, nama FROM jenis WHERE is_deleted = 0 ORDER BY kode") {
        JenisEntity(it.getString("kode"), it.getString("nama"))
    }
}
