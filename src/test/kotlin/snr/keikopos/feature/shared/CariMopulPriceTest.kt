package snr.keikopos.feature.shared

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The PPOB price search's loading, against the server stand-in (`keikopos.server.port`, default 8080). */
class CariMopulPriceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the full list sets the operators, one operator's list keeps them and starts search and type afresh`() = runBlocking {
        val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
        val base = "$root/${"ppob-${UUID.randomUUID()}@example.com".encodeURLPath()}"
        val repo = MopulPrepaidRepository(RepoContext(KeikoDatabase(File(dir, "k.db")), baseUrl = base, rootUrl = root, mode = OperationMode.LOCAL_LAN))
        val refreshing = mutableStateOf(false)
        val tipe = mutableStateOf(emptyList<String>())
        val search = mutableStateOf<String?>("TSEL")
        val selectedTipe = mutableStateOf<String?>("pulsa")
        val operators = mutableStateOf(emptyList<String>())
        val list = mutableStateOf(emptyList<MoPulPricelistModel>())
        val index = mutableIntStateOf(2)
        suspend fun load(op: String) = loadMopulPrice(op, repo, refreshing, tipe, search, selectedTipe, operators, list, index)

        load("")
        val all = operators.value
        assertTrue("TELKOMSEL" in all && all.size > 1)
        assertEquals(list.value.mapNotNull { it.operator }.distinct(), all)
        search.value = "x"; selectedTipe.value = "pulsa"; index.intValue = 1

        load("TELKOMSEL")
        assertTrue(list.value.isNotEmpty() && list.value.all { it.operator == "TELKOMSEL" })
        assertEquals(all, operators.value)
        assertEquals(list.value.mapNotNull { it.tipe }.distinct(), tipe.value)
        assertNull(search.value); assertNull(selectedTipe.value)
        assertEquals(-1, index.intValue)
        assertEquals(false, refreshing.value)
    }
}
