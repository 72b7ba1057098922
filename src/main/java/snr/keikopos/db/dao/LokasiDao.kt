package snr.keikopos.db.dao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.LokasiEntity

class LokasiDao(private val db: KeikoDatabase) {
    /**
     * Same change counter as in JenisDao: only upserts here make [all] query again.
     */
    private val changes = MutableStateFlow(0)
    private val all: Flow<List<LokasiEntity>> = changes.map { rows() }.flowOn(Dispatchers.IO)

    /** Every location by kode; emits again after each change made through this DAO. */
    fun selectAll(): Flow<List<LokasiEntity>> = all

    /** Inserts [e], or replaces the row with its kode, and marks it as a local change. */
    fun upsert(e: LokasiEntity) {
        // REPLACE resets columns not listed (is_deleted among them) to their defaults, and always
        // sets is_synced 0.
        db.execute(
            "INSERT OR REPLACE INTO lokasi (kode, id, nama, is_synced, updated_at) VALUES (?, ?, ?, 0, ?)",
            e.kode, e.id, e.nama, System.currentTimeMillis()
        )
        changes.update { it + 1 }
    }

    private fun rows() = db.query("SELECT kode, id, nama FROM lokasi WHERE is_deleted = 0 ORDER BY kode") {
        // Columns are read by name, so the SELECT order (kode, id, nama) need not match the
        // constructor order (kode, nama, id).
        LokasiEntity(it.getString("kode"), it.getString("nama"), it.getString("id"))
    }
}
