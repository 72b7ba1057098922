package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.SupplierEntity

class SupplierDao(private val db: KeikoDatabase) {
    /** Inserts [s], or replaces the row with its kode, and marks it as a local change. */
    fun upsert(s: SupplierEntity) {
        // saldo is written as given. REPLACE resets columns not listed to their defaults.
        db.execute(
            """INSERT OR REPLACE INTO supplier (kode, nama, alamat, telepon, saldo, is_synced, updated_at)
                VALUES (?, ?, ?, ?, ?, 0, ?)""",
            s.kode, s.nama, s.alamat, s.telepon, s.saldo, System.currentTimeMillis()
        )
    }
}
