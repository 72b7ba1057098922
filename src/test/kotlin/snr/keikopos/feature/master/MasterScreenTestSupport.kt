package snr.keikopos.feature.master

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.runBlocking
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.AppState
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.UUID

/** Root URL of the server stand-in the sync tests use (system property `keikopos.server.port`). */
internal val standInRoot = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"

/**
 * A master screen as a user meets it: a fresh database and session (user "admin" signed in) in a
 * temporary folder, a wide window, no display (headless Compose scene).
 */
internal class MasterScreenTest(mode: OperationMode, db: KeikoDatabase? = null) {
    val tenant = "master-${UUID.randomUUID()}@example.com"
    private val dir = Files.createTempDirectory("keikopos-master").toFile()
    val switcher = RepositorySwitcher(
        RepoContext(db ?: KeikoDatabase(dir.resolve("keikopos.db")), baseUrl = "$standInRoot/${tenant.encodeURLPath()}", rootUrl = standInRoot, mode = mode)
    )
    val session = SessionManager(dir).apply { userId = "admin"; muEmail = tenant }

    @Composable
    fun Screen(content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalRepositorySwitcher provides switcher, LocalSessionManager provides session) {
            MaterialTheme { content() }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun masterScreenTest(
    mode: OperationMode = OperationMode.STAND_ALONE,
    db: KeikoDatabase? = null,
    block: ComposeUiTest.(MasterScreenTest) -> Unit,
) {
    System.setProperty("java.awt.headless", "true")
    AppState.isWideScreen = true
    val t = MasterScreenTest(mode, db)
    runDesktopComposeUiTest(width = 1400, height = 900) { block(t) }
}

/** The text field labelled [label]. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label), useUnmergedTree = false)

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(label: String, text: String) {
    field(label).performTextReplacement(text)
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.click(text: String) {
    onNodeWithText(text).performClick()
}

/** Waits until [text] shows (a snackbar, a list row). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) {
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

internal fun <T> io(block: suspend () -> T): T = runBlocking { block() }

/** The rows of [table] the stand-in holds for this test's tenant. */
internal fun MasterScreenTest.serverRows(table: String): List<JsonObject> {
    val request = HttpRequest.newBuilder(URI("$standInRoot/${tenant.encodeURLPath()}/api/sync/$table?since=0")).GET().build()
    val body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    return Json.parseToJsonElement(body).jsonObject["rows"]!!.jsonArray.map { it.jsonObject }
}

/** Stores [rows] in the stand-in's [table] for this test's tenant, as another device's upload would. */
internal fun MasterScreenTest.serverUpload(table: String, keyField: String, rows: String) {
    val request = HttpRequest.newBuilder(URI("$standInRoot/${tenant.encodeURLPath()}/api/sync/$table"))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("""{"keyField": "$keyField", "rows": $rows}""")).build()
    check(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode() == 200)
}

internal fun JsonObject.text(field: String): String? = (this[field] as? JsonPrimitive)?.content
