/*
 * Reads and writes items through KeikoDatabase's shared connection. upsert writes one barang row
 * marked unsynced with a fresh timestamp. selectAllVBarang reads the v_barang view and maps the
 * nullable price and stock columns to null rather than 0.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.doubleOrNull
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.models.v_BarangModel

class BarangDao(private val db: KeikoDatabase) {
    /** Inserts [b], or replaces the row with its kode, and marks it as a local change. */
    fun upsert(b: BarangEntity) {
        // Thirteen placeholders take thirteen arguments, because is_synced is the literal 0. Every
        // upsert, even of an item that was already synced, therefore marks the row unsynced again.
        // Boolean arguments are bound as 1 or 0.
        db.execute(
            """INSERT OR REPLACE INTO barang (kode, nama, kode_jenis, supplier, satuan, hpp, harga, harga_grosir,
                harga_special, stok_min, status, is_deleted, is_synced, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)""",
            b.kode, b.nama, b.kodeJenis, b.supplier, b.satuan, b.hpp, b.harga, b.hargaGrosir,
            b.hargaSpecial, b.stokMin, b.status, b.isDeleted, System.currentTimeMillis()
        )
    }

    /** Every row of the v_barang view (deleted items too, with isDeleted 1): items with their total stock. */
    fun selectAllVBarang(): List<v_BarangModel> = db.query(
        """SELECT kode, nama, jenis, supplier, satuan, hpp, harga, harga_grosir, harga_special, stok, status, is_deleted
            FROM v_barang ORDER BY kode"""
    ) {
        // status and is_deleted use getInt, so SQL NULL reads as 0. The price and stock columns
        // use doubleOrNull, so an item without a grosir price gets null, not 0.0.
        v_BarangModel(
            kode = it.getString("kode"),
            nama = it.getString("nama"),
            jenis = it.getString("jenis"),
            supplier = it.getString("supplier"),
            satuan = it.getString("satuan"),
            hpp = it.doubleOrNull("hpp"),
            harga = it.doubleOrNull("harga"),
            hargaGrosir = it.doubleOrNull("harga_grosir"),
            hargaSpecial = it.doubleOrNull("harga_special"),
            stok = it.doubleOrNull("stok"),
            status = it.getInt("status"),
            isDeleted = it.getInt("is_deleted")
        )
    }
}
