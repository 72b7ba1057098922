package snr.keikopos.db

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.db.seeder.ConnectedAccountSeeder
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncRepository

/** First data of a new tenant, so its first user can sign in and sell. */
object DbSeeder {
    /**
     * Adds what is missing of: the "Admin" access level with every key, the user admin
     * (password "admin") at that level, the location TK (Toko), the walk-in customer and supplier
     * "000" (UMUM), the chart of accounts and the connected accounts. Rows already present stay
     * as they are. Outside STAND_ALONE the new rows are uploaded through [switcher] at once, so the
     * next master login finds the tenant's users; a failed upload leaves them for the next sync.
     */
    suspend fun seedNewTenant(db: KeikoDatabase, switcher: RepositorySwitcher) {
        // One timestamp for every seeded row.
        val now = System.currentTimeMillis()
        // Stored as a JSON array of keys, e.g. ["Barang","Jenis",...].
        val allKeys = Json.encodeToString(ListSerializer(String.serializer()), HakAksesKeys.allKeys)
        // One transaction: either every seed row is kept, or none is when a seeder throws. Nested
        // transactions inside the seeders run in this one.
        db.transaction {
            db.execute(
                "INSERT OR IGNORE INTO hak_akses (id, level, akses, is_synced, updated_at) VALUES (?, ?, ?, 0, ?)",
                "00", "Admin", allKeys, now
            )
            // The level "Admin" must equal the hak_akses level above, so the user gets every key.
            db.execute(
                """INSERT OR IGNORE INTO users (id, user_id, user_name, password, level, is_synced, updated_at)
                    VALUES (?, ?, ?, ?, ?, 0, ?)""",
                "admin", "admin", "admin", "admin", "Admin", now
            )
            // Kode "TK" is the same default that SessionManager.lokasi falls back to.
            db.execute(
                "INSERT OR IGNORE INTO lokasi (kode, id, nama, is_synced, updated_at) VALUES (?, ?, ?, 0, ?)",
                "TK", "DEFAULT-TK", "Toko", now
            )
            db.execute(
                "INSERT OR IGNORE INTO customer (kode, id, nama, is_synced, updated_at) VALUES (?, ?, ?, 0, ?)",
                "000", "000", "UMUM", now
            )
            db.execute(
                "INSERT OR IGNORE INTO supplier (kode, nama, is_synced, updated_at) VALUES (?, ?, 0, ?)",
                "000", "UMUM", now
            )
            CoASeeder.seed(db)
            ConnectedAccountSeeder.seed(db)
        }
        // The upload runs after the commit. A network failure is swallowed and cannot undo the
        // local rows, which stay with is_synced 0.
        if (switcher.repoContext.isOnline) runCatching { SyncRepository(switcher.repoContext).uploadAllUnsynced() }
    }
}
