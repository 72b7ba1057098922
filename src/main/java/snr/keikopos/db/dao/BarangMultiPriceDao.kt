package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangMultiPriceEntity

class BarangMultiPriceDao(private val db: KeikoDatabase) {
    /** Inserts [b], or replaces the row with its id, and marks it as a local change. */
    fun upsert(b: BarangMultiPriceEntity) {
        // Replacing by id resets every column not listed to its default. Each upsert stamps the
        // current time and is_synced 0.
        db.execute(
            """INSERT OR REPLACE INTO barang_multi_price (id, kode_barang, satuan, qty, harga, harga_gab, lokasi,
                barcode, is_synced, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?)""",
            b.id, b.kodeBarang, b.satuan, b.qty, b.harga, b.hargaGab, b.lokasi, b.barcode, System.currentTimeMillis()
        )
    }
}
