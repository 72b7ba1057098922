package snr.keikopos.shared.repository

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer
import snr.keikopos.db.KeikoDatabase
import java.sql.ResultSet

// Rows travel as JSON objects: columns are snake_case (`kode_barang`), JSON fields and model
// properties camelCase (`kodeBarang`). Names are matched without underscores and case.

internal fun normName(name: String) = name.replace("_", "").lowercase()

/** `kode_barang` → `kodeBarang`; a name without underscores stays as it is. */
internal fun fieldName(column: String): String =
    if ('_' !in column) column
    else column.split('_').filter { it.isNotEmpty() }
        .mapIndexed { i, p -> if (i == 0) p else p.replaceFirstChar { it.uppercase() } }.joinToString("")

/** The current row as a JSON object with camelCase field names. */
internal fun ResultSet.toJsonRow(): JsonObject {
    val md = metaData
    return buildJsonObject {
        for (i in 1..md.columnCount) {
            // The column label is used, so SQL aliases such as nama_akun become the field names.
            // Values other than numbers and booleans become text.
            put(fieldName(md.getColumnLabel(i)), when (val v = getObject(i)) {
                null -> JsonNull
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            })
        }
    }
}

/** The SQL value of a JSON field: text, number, boolean or null; arrays and objects as JSON text. */
internal fun JsonElement?.toSqlValue(): Any? = when (this) {
    null, JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
    else -> toString()
}

/**
 * Decodes [row] into a model: each property takes the field of the same normalised name, with
 * 0/1 read as Boolean and numbers narrowed to the property's type; missing ones keep the default.
 */
internal fun <T> JsonObject.decodeAs(serializer: KSerializer<T>): T {
    // When two fields normalise to the same name, the later one wins.
    val byName = entries.associate { normName(it.key) to it.value }
    val d = serializer.descriptor
    val obj = buildJsonObject {
        for (i in 0 until d.elementsCount) {
            val name = d.getElementName(i)
            // Arrays and objects are not primitives, so their properties keep the default.
            val v = byName[normName(name)] as? JsonPrimitive ?: continue
            val ed = d.getElementDescriptor(i)
            // A null for a non-nullable property is left out, so the default applies instead of
            // decoding failing.
            if (v is JsonNull) {
                if (ed.isNullable) put(name, JsonNull)
                continue
            }
            when (ed.kind) {
                // The 0/1 that SQLite stores reads as false/true. Other text yields null, and the
                // field is left out.
                PrimitiveKind.BOOLEAN -> v.booleanOrNull ?: v.doubleOrNull?.let { it != 0.0 }
                PrimitiveKind.STRING, PrimitiveKind.CHAR, SerialKind.ENUM -> v.content
                // Doubles are truncated; for example, 2.9 becomes 2.
                PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE -> v.doubleOrNull?.toLong()
                PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> v.doubleOrNull
                else -> null
            }?.let {
                put(name, when (it) { is Boolean -> JsonPrimitive(it); is Number -> JsonPrimitive(it); else -> JsonPrimitive(it.toString()) })
            }
        }
    }
    return repoJson.decodeFromJsonElement(serializer, obj)
}

internal inline fun <reified T> JsonObject.decodeAs(): T = decodeAs(serializer<T>())

internal inline fun <reified T> T.toJsonRow(): JsonObject = repoJson.encodeToJsonElement(serializer<T>(), this).jsonObject

/** Columns of one table, found by normalised name; also its sync and delete flag columns. */
internal class TableInfo(columns: List<String>) {
    /**
     * When two columns normalise to the same name, the later one wins.
     */
    private val byName = columns.associateBy(::normName)
    fun column(field: String): String? = byName[normName(field)]
    val synced = column("is_synced")
    val updatedAt = column("updated_at")
    val deleted = column("is_deleted")
}

internal fun KeikoDatabase.tableInfo(table: String) =
    TableInfo(query("PRAGMA table_info($table)") { it.getString("name") })

/** Rows of [sql] (values in [args]) decoded into [T]. */
internal inline fun <reified T> KeikoDatabase.select(sql: String, vararg args: Any?): List<T> =
    query(sql, *args) { it.toJsonRow() }.map { it.decodeAs<T>() }

/**
 * Writes the fields of [row] that match a column of [table] into the row whose [keys] columns
 * equal the row's values (update, else insert). A local change ([synced] false) is marked
 * unsynced with the current time; a row from the server is marked synced and keeps its time.
 */
internal fun KeikoDatabase.upsertRow(
    table: String, keys: List<String>, row: JsonObject, synced: Boolean, info: TableInfo = tableInfo(table)
) {
    val values = LinkedHashMap<String, Any?>()
    row.forEach { (field, v) ->
        val c = info.column(field)
        // is_synced is never taken from the row. updated_at is taken only from server rows; local
        // changes get the current time below.
        if (c != null && c != info.synced && (synced || c != info.updatedAt)) values[c] = v.toSqlValue()
    }
    info.synced?.let { values[it] = if (synced) 1 else 0 }
    if (!synced) info.updatedAt?.let { values[it] = System.currentTimeMillis() }
    val keyCols = keys.map { k -> info.column(k) ?: error("$table has no column $k") }
    // A key column without a value, or with a null value, fails before any write.
    val keyVals = keyCols.map { values[it] ?: error("Row for $table has no value for $it") }
    val sets = values.keys.filter { it !in keyCols }
    val where = keyCols.joinToString(" AND ") { "\"$it\" = ?" }
    // The row is updated first and inserted only when no row matched. With nothing but keys to
    // write, INSERT OR IGNORE keeps an existing row as it is.
    val updated = if (sets.isEmpty()) 0
    else execute("UPDATE $table SET ${sets.joinToString { "\"$it\" = ?" }} WHERE $where", *(sets.map { values[it] } + keyVals).toTypedArray())
    if (updated == 0) {
        execute(
            "INSERT ${if (sets.isEmpty()) "OR IGNORE " else ""}INTO $table (${values.keys.joinToString { "\"$it\"" }}) " +
                "VALUES (${values.keys.joinToString { "?" }})",
            *values.values.toTypedArray()
        )
    }
}

/** Saves model [value] into [table] as a local (unsynced) change; a row deleted by flag comes back unless [value] says otherwise. */
internal inline fun <reified T> KeikoDatabase.save(table: String, key: String, value: T) =
    upsertRow(table, listOf(key), JsonObject(mapOf("isDeleted" to JsonPrimitive(0)) + value.toJsonRow()), synced = false)

/** Sets the delete flag of the rows where [keyColumn] = [key] and marks them unsynced; the row count. */
internal fun KeikoDatabase.markDeleted(table: String, keyColumn: String, key: String, deleted: Boolean): Int =
    execute(
        "UPDATE $table SET is_deleted = ?, is_synced = 0, updated_at = ? WHERE $keyColumn = ?",
        if (deleted) 1 else 0, System.currentTimeMillis(), key
    )

/** Adds [delta] to the stock of [kode] at [lokasi] as a local change. */
internal fun KeikoDatabase.addStock(kode: String?, lokasi: String?, delta: Double) {
    // Blank kode or lokasi, or a zero delta, does nothing. A missing row is created holding delta
    // itself, so a first sale starts that stock below zero.
    if (kode.isNullOrBlank() || lokasi.isNullOrBlank() || delta == 0.0) return
    val now = System.currentTimeMillis()
    if (execute("UPDATE stock SET stok = stok + ?, is_synced = 0, updated_at = ? WHERE kode = ? AND lokasi = ?", delta, now, kode, lokasi) == 0) {
        execute("INSERT INTO stock (kode, lokasi, stok, is_synced, updated_at) VALUES (?, ?, ?, 0, ?)", kode, lokasi, delta, now)
    }
}

/** Adds [delta] to the saldo of [kode] in [table] (supplier or customer) as a local change. */
internal fun KeikoDatabase.addSaldo(table: String, kode: String?, delta: Double) {
    // A null or unknown kode updates no row, and no row is created.
    execute("UPDATE $table SET saldo = saldo + ?, is_synced = 0, updated_at = ? WHERE kode = ?", delta, System.currentTimeMillis(), kode)
}

/** Today as stored at the start of the `tanggal` columns, `yyyy-MM-dd`. */
internal fun today(): String = java.time.LocalDate.now().toString()

/** Rows of [sql] (a SELECT … WHERE …) restricted to [userId] and today, oldest first. */
internal inline fun <reified T> KeikoDatabase.todayRows(sql: String, userId: String): List<T> =
    select("$sql AND user_id = ? AND substr(tanggal, 1, 10) = ? ORDER BY tanggal", userId, today())
