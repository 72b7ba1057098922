package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomerEntity

class CustomerDao(private val db: KeikoDatabase) {
    /** Inserts [c], or replaces the row with its kode, and marks it as a local change. */
    fun upsert(c: CustomerEntity) {
        // The column list and the arguments must stay in step: sixteen values from [c], then
        // is_synced fixed at 0 in the SQL, then updated_at. That gives seventeen placeholders and
        // seventeen arguments.
        db.execute(
            """INSERT OR REPLACE INTO customer (kode, id, nama, alamat, region, telepon, email, tipe_harga, npwp,
                saldo_awal, saldo, point, non_point, registered, updated, user_id, is_synced, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)""",
            c.kode, c.id, c.nama, c.alamat, c.region, c.telepon, c.email, c.tipeHarga, c.npwp,
            c.saldoAwal, c.saldo, c.point, c.nonPoint, c.registered, c.updated, c.userId, System.currentTimeMillis()
        )
    }
}
