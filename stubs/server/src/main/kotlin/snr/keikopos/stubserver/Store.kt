package snr.keikopos.stubserver

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Field stamped on every stored row: the server's update time in epoch millis. */
const val STAMP_FIELD = "serverUpdatedAt"

/** The tenant's master account, made by sign-up. The password is kept only as a PBKDF2 hash. */
@Serializable
data class Account(
    val email: String,
    val uid: String,
    val passwordHash: String,
    val salt: String,
    val nama: String,
    val type: String,
    val expired: String,
    val registered: String,
    val perusahaanNama: String = "",
    val slogan: String = "",
    val alamat: String = "",
    val tlp: String = "",
    val isPKP: Boolean = false,
    val hakAksesKeys: List<String> = emptyList(),
)

/** Everything kept for one tenant; also the content of its JSON file. Tables: name -> key -> row. */
@Serializable
class TenantData(
    var account: Account? = null,
    val tables: MutableMap<String, MutableMap<String, JsonObject>> = LinkedHashMap(),
)

/**
 * Tenants in memory, each written to `<dataDir>/<url-encoded email>.json` after every change.
 * One lock guards all of it; the stamp clock only moves forward, so a row stored after a download
 * always has a stamp above the serverTime that download answered.
 */
class Store(private val dataDir: File) {
    private val tenants = HashMap<String, TenantData>()
    private var lastStamp = 0L
    private val random = SecureRandom()

    /** email -> (code, expiry millis). Not persisted. */
    val otps = ConcurrentHashMap<String, Pair<String, Long>>()

    /** session token -> email. Not persisted; nothing checks it yet. */
    val sessions = ConcurrentHashMap<String, String>()

    init {
        dataDir.mkdirs()
        dataDir.listFiles { f -> f.name.endsWith(".json") }?.forEach { f ->
            val data = json.decodeFromString(TenantData.serializer(), f.readText())
            tenants[URLDecoder.decode(f.name.removeSuffix(".json"), Charsets.UTF_8)] = data
            data.tables.values.forEach { rows ->
                rows.values.forEach { row ->
                    lastStamp = maxOf(lastStamp, (row[STAMP_FIELD] as? JsonPrimitive)?.longOrNull ?: 0L)
                }
            }
        }
    }

    fun tenantKey(email: String): String = email.trim().lowercase()

    /** Runs [block] on the tenant (an unknown one starts empty) without saving. */
    @Synchronized
    fun <T> read(email: String, block: (TenantData) -> T): T =
        block(tenants.getOrPut(tenantKey(email)) { TenantData() })

    /** Runs [block] on the tenant, then writes its file. */
    @Synchronized
    fun <T> write(email: String, block: (TenantData) -> T): T {
        val key = tenantKey(email)
        val data = tenants.getOrPut(key) { TenantData() }
        val result = block(data)
        val file = File(dataDir, URLEncoder.encode(key, Charsets.UTF_8) + ".json")
        val tmp = File(dataDir, file.name + ".tmp")
        tmp.writeText(json.encodeToString(TenantData.serializer(), data))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return result
    }

    fun account(email: String): Account? = read(email) { it.account }

    /** A new stamp, above every earlier stamp and every serverTime answered so far. */
    @Synchronized
    fun nextStamp(): Long {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return lastStamp
    }

    /** The time a client sends back as `since`: no row stored later can have a stamp at or below it. */
    @Synchronized
    fun serverTime(): Long {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp)
        return lastStamp
    }

    fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.let { HexFormat.of().formatHex(it) }

    fun randomDigits(count: Int): String = (1..count).map { random.nextInt(10) }.joinToString("")

    fun hashPassword(password: String, salt: String): String {
        val spec = PBEKeySpec(password.toCharArray(), HexFormat.of().parseHex(salt), 100_000, 256)
        return HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
    }
}

/** Stores [rows] in [table] keyed by their [keyField] value, each stamped with one new stamp. */
fun TenantData.upsertRows(store: Store, table: String, keyField: String, rows: List<JsonObject>): Long {
    val stamp = store.nextStamp()
    val target = tables.getOrPut(table) { LinkedHashMap() }
    rows.forEach { row ->
        val key = (row[keyField] as JsonPrimitive).content
        target[key] = JsonObject(row + (STAMP_FIELD to JsonPrimitive(stamp)))
    }
    return stamp
}

/** Rows of [table] stamped after [since], oldest first. */
fun TenantData.rowsSince(table: String, since: Long): List<JsonObject> =
    tables[table].orEmpty().values
        .filter { ((it[STAMP_FIELD] as? JsonPrimitive)?.longOrNull ?: 0L) > since }
        .sortedBy { (it[STAMP_FIELD] as? JsonPrimitive)?.longOrNull ?: 0L }
