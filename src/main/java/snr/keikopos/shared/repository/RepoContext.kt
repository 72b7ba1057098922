package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.services.BaseUrl

/** JSON settings of the repositories and of the default HTTP client. */
internal val repoJson = Json {
    // Extra server fields are ignored. With coerceInputValues a null or unknown value for a
    // non-null field with a default takes the default instead of failing.
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    coerceInputValues = true
}

/**
 * What the repositories share: the local database and, for sync, the HTTP client, the server
 * URLs and the operation mode. A URL or mode left null is read from the session at each use, so
 * repositories made before the settings changed still follow them.
 */
class RepoContext(
    val db: KeikoDatabase = DatabaseHelper.database,
    private val httpClient: HttpClient? = null,
    private val baseUrl: String? = null,
    private val rootUrl: String? = null,
    mode: OperationMode? = null
) {
    /**
     * Volatile so a mode set by setMode on one thread is seen by calls running on IO threads.
     */
    @Volatile private var fixedMode: OperationMode? = mode

    /**
     * Read from the session at every access until a mode is set. An unknown name, or a failing
     * session read, falls back to STAND_ALONE.
     */
    var mode: OperationMode
        get() = fixedMode
            ?: runCatching { OperationMode.valueOf(SessionManager.instance.operationMode) }
                .getOrDefault(OperationMode.STAND_ALONE)
        set(value) { fixedMode = value }

    /** False in STAND_ALONE: then no call leaves the machine. */
    val isOnline: Boolean get() = mode != OperationMode.STAND_ALONE

    /** Tenant URL (`ROOT_URL/<email>`), the prefix of the sync routes. */
    val base: String get() = (baseUrl ?: BaseUrl.BASE_URL).trimEnd('/')

    /** Server root, the prefix of the auth routes. */
    val root: String get() = (rootUrl ?: BaseUrl.ROOT_URL).trimEnd('/')

    /**
     * Built on first use only. A given client is used as it is, without repoJson.
     */
    val client: HttpClient by lazy {
        httpClient ?: HttpClient(CIO) { install(ContentNegotiation) { json(repoJson) } }
    }

    /** Same database, never sending: for the switcher's local-only repositories. */
    fun localOnly() = RepoContext(db, httpClient, baseUrl, rootUrl, OperationMode.STAND_ALONE)

    internal suspend fun postJson(url: String, body: JsonObject): HttpReply = withContext(Dispatchers.IO) {
        // The body is sent as ready JSON text, so no serializer is involved.
        client.post(url) { setBody(TextContent(body.toString(), ContentType.Application.Json)) }.reply()
    }

    internal suspend fun getJson(url: String): HttpReply = withContext(Dispatchers.IO) {
        // Any status returns a reply; only failures to connect throw.
        client.get(url).reply()
    }

    /**
     * A body that is not a JSON object becomes null, and the status is kept.
     */
    private suspend fun HttpResponse.reply() =
        HttpReply(status.value, runCatching { repoJson.parseToJsonElement(bodyAsText()).jsonObject }.getOrNull())
}

/** An HTTP answer: its status and its body when that is a JSON object. */
internal class HttpReply(val status: Int, val body: JsonObject?) {
    /**
     * `success` must be the JSON literal true: a string "true" prints with quotes and fails. A 2xx
     * with no body or no `success` counts as success.
     */
    val success: Boolean
        get() = status in 200..299 && (body?.get("success")?.toString() ?: "true") == "true"
    /**
     * Only a primitive `message` is used, else e.g. "HTTP 500".
     */
    val message: String
        get() = (body?.get("message") as? kotlinx.serialization.json.JsonPrimitive)?.content ?: "HTTP $status"
}
