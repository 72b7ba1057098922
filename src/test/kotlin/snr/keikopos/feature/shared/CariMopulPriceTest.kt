/*
 * Calls loadMopulPrice twice against the server at keikopos.server.port and checks the Compose
 * states it fills. Loading with an empty operator fills the operator list. Loading one operator
 * fills the price list with that operator's rows, derives the types from them, and resets the
 * search, type, index and refreshing states. The test needs the server to offer TELKOMSEL and at
 * least one other operator.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The PPOB price search's loading, against the server stand-in (`keikopos.server.port`, default 8080). */
class CariMopulPriceTest {
    /**
     * JUnit gives each test a fresh folder for its database file.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `the full list sets the operators, one operator's list keeps them and clears search, type and row`() = runBlocking {
        val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
        val repo = MopulPrepaidRepository(RepoContext(KeikoDatabase(File(dir, "k.db")), baseUrl = "$root/ppob-test", rootUrl = root, mode = OperationMode.LOCAL_LAN))
        val refreshing = mutableStateOf(false)
        // search, tipe and index start out non-empty, so the reset after the second load is
        // visible.
        val search = mutableStateOf<String?>("x")
        val tipe = mutableStateOf<String?>("pulsa")
        // Two separate states from one expression: types and operators.
        val (types, operators) = List(2) { mutableStateOf(emptyList<String>()) }
        val list = mutableStateOf(emptyList<MoPulPricelistModel>())
        val index = mutableIntStateOf(1)
        suspend fun load(op: String) = loadMopulPrice(op, repo, refreshing, types, search, tipe, operators, list, index)
        load("")
        val all = operators.value
        assertTrue("TELKOMSEL" in all && all.size > 1)
        load("TELKOMSEL")
        assertTrue(list.value.isNotEmpty() && list.value.all { it.operator == "TELKOMSEL" })
        // The operator list from the full load is left unchanged.
        assertEquals(all, operators.value)
        assertEquals(list.value.mapNotNull { it.tipe }.distinct(), types.value)
        // Search and type are cleared, index is -1 for no selected row, and refreshing is back to
        // false.
        assertEquals(listOf(null, null, -1, false), listOf(search.value, tipe.value, index.intValue, refreshing.value))
    }
}
