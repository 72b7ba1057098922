/*
 * Keeps the company (store) rows. They are read in id order, and the whole table is replaced with
 * the server's copy, each row stored as synced.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity

class PerusahaanDao(private val db: KeikoDatabase) {
    fun selectAll(): List<PerusahaanEntity> = db.query("SELECT na_per, alamat, tlp, npwp, logo FROM perusahaan ORDER BY id") {
        PerusahaanEntity(it.getString("na_per"), it.getString("alamat"), it.getString("tlp"), it.getString("npwp"), it.getString("logo"))
    }

    /** Replaces the stored company rows with [list], as the server has them. */
    fun replaceAll(list: List<PerusahaanEntity>) = db.transaction {
        // The old rows are deleted first, inside the same transaction, so the table ends up
        // holding only the rows of list. An empty list leaves the table empty.
        db.execute("DELETE FROM perusahaan")
        // One timestamp is taken before the loop, so every row written in this call has the same
        // updated_at.
        val now = System.currentTimeMillis()
        list.forEach {
            db.execute(
                "INSERT INTO perusahaan (na_per, alamat, tlp, npwp, logo, is_synced, updated_at) VALUES (?, ?, ?, ?, ?, 1, ?)",
                it.naPer, it.alamat, it.tlp, it.npwp, it.logo, now
            )
        }
    }
}
