package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.PerusahaanEntity
import java.util.UUID

/**
 * The company (store). Locally one row; on the server it is the tenant's `perusahaan` row that the
 * sign-up created, which the master login hands back.
 */
class PerusahaanRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db

    /**
     * Only the first row counts as the company.
     */
    suspend fun getPerusahaan(): PerusahaanEntity? = withContext(Dispatchers.IO) { db.perusahaanDao().selectAll().firstOrNull() }

    /** Writes [p] over the stored company (or stores it) as a local change. */
    suspend fun savePerusahaan(p: PerusahaanEntity) = withContext(Dispatchers.IO) {
        // One timestamp per save. uploadUnsynced marks a row synced only while updated_at still
        // equals the value it read.
        val now = System.currentTimeMillis()
        db.transaction {
            // The lowest id is the company row; any further rows are left untouched.
            val id = db.query("SELECT id FROM perusahaan ORDER BY id LIMIT 1") { it.getLong(1) }.firstOrNull()
            if (id == null) {
                db.execute("INSERT INTO perusahaan (na_per, alamat, tlp, npwp, logo, is_synced, updated_at) VALUES (?, ?, ?, ?, ?, 0, ?)",
                    p.naPer, p.alamat, p.tlp, p.npwp, p.logo, now)
            } else {
                db.execute("UPDATE perusahaan SET na_per = ?, alamat = ?, tlp = ?, npwp = ?, logo = ?, is_synced = 0, updated_at = ? WHERE id = ?",
                    p.naPer, p.alamat, p.tlp, p.npwp, p.logo, now, id)
            }
        }
    }

    /**
     * Sends a changed company into the server's row (found by downloading the tenant's
     * `perusahaan` rows; a new id when there is none), keeping the row's other fields. Nothing in
     * STAND_ALONE; a failed call throws and leaves the change unsynced.
     */
    suspend fun uploadUnsynced() {
        if (!ctx.isOnline) return
        // id and updated_at are read before the network calls, so a save made during the upload
        // can be detected at the end.
        val local = withContext(Dispatchers.IO) {
            db.query("SELECT id, updated_at FROM perusahaan WHERE is_synced = 0 ORDER BY id LIMIT 1") { it.getLong(1) to it.getLong(2) }
                .firstOrNull()
        } ?: return
        val p = getPerusahaan() ?: return
        val reply = ctx.getJson("${ctx.base}/api/sync/perusahaan?since=0")
        if (!reply.success) error("Download perusahaan gagal: ${reply.message}")
        // No body, no `rows` or an empty list gives an empty object, and the row then gets a fresh
        // random UUID.
        val server = (reply.body?.get("rows") as? JsonArray)?.firstOrNull()?.jsonObject ?: JsonObject(emptyMap())
        // In the map sum the right-hand keys win: the server's other fields are kept and only
        // these six are replaced.
        val row = JsonObject(server + buildJsonObject {
            put("id", (server["id"] as? JsonPrimitive)?.content ?: UUID.randomUUID().toString())
            put("naPer", p.naPer)
            put("alamat", p.alamat)
            put("tlp", p.tlp)
            put("npwp", p.npwp)
            put("logo", p.logo)
        })
        val sent = ctx.postJson("${ctx.base}/api/sync/perusahaan", buildJsonObject {
            put("keyField", "id")
            // serverUpdatedAt from the download is not sent back.
            put("rows", JsonArray(listOf(JsonObject(row - "serverUpdatedAt"))))
        })
        if (!sent.success) error("Upload perusahaan gagal: ${sent.message}")
        withContext(Dispatchers.IO) {
            // Matches only if no save happened since the read above. A newer save stays is_synced
            // = 0 for the next upload.
            db.execute("UPDATE perusahaan SET is_synced = 1 WHERE id = ? AND updated_at = ?", local.first, local.second)
        }
    }
}
