package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A local table and the server table [remote] it is synced with; rows are keyed by the [keys]
 * columns (a composite key travels as the extra field `syncKey`). [upload] false: download only.
 */
data class SyncTable(
    val table: String,
    val keys: List<String>,
    val remote: String = table,
    val upload: Boolean = true
) {
    /**
     * Shorthand for a single-column key.
     */
    constructor(table: String, key: String, remote: String = table, upload: Boolean = true) :
        this(table, listOf(key), remote, upload)
}

/**
 * Generic sync of one table with the server's `POST/GET {BASE_URL}/api/sync/{table}`. Does nothing
 * in STAND_ALONE. A failed call throws and leaves the local rows as they were.
 */
internal class TableSync(private val ctx: RepoContext) {
    private val db get() = ctx.db

    /** Sends the unsynced rows of [t]; they are marked synced only after the server's success. */
    suspend fun upload(t: SyncTable): Int {
        if (!ctx.isOnline || !t.upload) return 0
        val info = withContext(Dispatchers.IO) { db.tableInfo(t.table) }
        // A table with no sync column is never uploaded.
        val syncCol = info.synced ?: return 0
        val keyCols = t.keys.map { info.column(it) ?: error("${t.table} has no column $it") }
        // Tells the server which field identifies a row: the single key's field, or syncKey for a
        // composite key.
        val keyField = keyCols.singleOrNull()?.let(::fieldName) ?: "syncKey"
        val rows = withContext(Dispatchers.IO) {
            db.query("SELECT * FROM ${t.table} WHERE $syncCol = 0") { it.toJsonRow() }
        }
        // Sent 500 rows at a time; each chunk is marked before the next is sent, so a later
        // failure leaves earlier chunks marked synced.
        rows.chunked(500).forEach { chunk ->
            val sent = chunk.map { r ->
                val fields = r - fieldName(syncCol)
                if (keyCols.size == 1) JsonObject(fields)
                else JsonObject(fields + ("syncKey" to JsonPrimitive(keyCols.joinToString("|") { r[fieldName(it)].toSqlValue().toString() })))
            }
            val reply = ctx.postJson("${ctx.base}/api/sync/${t.remote}", buildJsonObject {
                put("keyField", keyField)
                put("rows", JsonArray(sent))
            })
            if (!reply.success) error("Upload ${t.remote} gagal: ${reply.message}")
            // A row changed again while it was on its way keeps its flag and goes next time.
            val where = (keyCols + listOfNotNull(info.updatedAt)).joinToString(" AND ") { "$it IS ?" }
            withContext(Dispatchers.IO) {
                db.transaction {
                    chunk.forEach { r ->
                        val args = (keyCols + listOfNotNull(info.updatedAt)).map { r[fieldName(it)].toSqlValue() }
                        db.execute("UPDATE ${t.table} SET $syncCol = 1 WHERE $where", *args.toTypedArray())
                    }
                }
            }
        }
        // Counted under the server table name.
        SyncTracker.recordUpload(t.remote, rows.size)
        return rows.size
    }

    /**
     * Fetches the rows of [t] changed on the server since the last download ([full]: all rows) and
     * writes them locally as synced. A row with a local change not yet uploaded keeps that change.
     */
    suspend fun download(t: SyncTable, full: Boolean = false): Int {
        if (!ctx.isOnline) return 0
        val info = withContext(Dispatchers.IO) { db.tableInfo(t.table) }
        if (info.synced == null) return 0
        val sinceKey = "sync_since_${t.remote}"
        // A missing or unparsable mark means 0, a full download.
        val since = if (full) 0L else withContext(Dispatchers.IO) { getSetting(sinceKey) }?.toLongOrNull() ?: 0L
        val reply = ctx.getJson("${ctx.base}/api/sync/${t.remote}?since=$since")
        val body = reply.body
        if (!reply.success || body == null) error("Download ${t.remote} gagal: ${reply.message}")
        val rows = body["rows"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        // Without a serverTime the mark stays where it was.
        val serverTime = body["serverTime"]?.jsonPrimitive?.longOrNull ?: since
        var written = 0
        withContext(Dispatchers.IO) {
            db.transaction {
                val keyCols = t.keys.map { info.column(it) ?: error("${t.table} has no column $it") }
                rows.forEach { r ->
                    val byName = r.entries.associate { normName(it.key) to it.value }
                    val keyVals = keyCols.map { byName[normName(it)].toSqlValue() }
                    // Rows lacking any key value are skipped.
                    if (keyVals.any { it == null }) return@forEach
                    // Pending only when a local row exists with its flag 0; no local row means not
                    // pending, so it is inserted.
                    val pending = db.query(
                        "SELECT ${info.synced} FROM ${t.table} WHERE ${keyCols.joinToString(" AND ") { "$it = ?" }}",
                        *keyVals.toTypedArray()
                    ) { it.getInt(1) }.firstOrNull() == 0
                    if (!pending) {
                        db.upsertRow(t.table, t.keys, r, synced = true, info)
                        written++
                    }
                }
                // The mark advances past skipped rows too, so their server versions come again
                // only if changed again.
                putSetting(sinceKey, serverTime.toString())
            }
        }
        SyncTracker.recordDownload(t.remote, written)
        return written
    }

    private fun getSetting(key: String): String? =
        db.query("SELECT value FROM setting WHERE key = ?", key) { it.getString(1) }.firstOrNull()

    /** Kept as synced, so these local bookkeeping values never travel. */
    private fun putSetting(key: String, value: String) =
        db.upsertRow("setting", listOf("key"), buildJsonObject { put("key", key); put("value", value) }, synced = true)
}
