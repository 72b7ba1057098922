package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockEntity

class StockDao(private val db: KeikoDatabase) {
    /** Inserts [s], or replaces the row of its item and location, and marks it as a local change. */
    fun upsert(s: StockEntity) {
        // isDeleted is taken from [s], so an upsert can also mark a stock row deleted or bring one
        // back. is_synced is always reset to 0.
        db.execute(
            "INSERT OR REPLACE INTO stock (kode, lokasi, stok, is_deleted, is_synced, updated_at) VALUES (?, ?, ?, ?, 0, ?)",
            s.kode, s.lokasi, s.stok, s.isDeleted, System.currentTimeMillis()
        )
    }

    /** Every stock row (deleted ones too, with isDeleted 1), by item and location. */
    fun selectAllStock(): List<StockEntity> =
        db.query("SELECT kode, lokasi, stok, is_deleted FROM stock ORDER BY kode, lokasi") {
            // stok uses getDouble, so a NULL stock reads 0.0 here.
            StockEntity(it.getString("kode"), it.getString("lokasi"), it.getDouble("stok"), it.getInt("is_deleted"))
        }
}
