package snr.keikopos.feature.master

import androidx.compose.runtime.mutableStateOf
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.shared.repository.SyncRepository
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The product screens' jobs through their own functions and repositories. The list's stock comes
 * from the app database, so the jobs run on it (target/test-home) with codes of their own.
 */
class BarangScreenTest {
    /**
     * STAND_ALONE on the shared DatabaseHelper.database, so every repository taken from rs writes
     * to that one database and rows persist between tests and runs.
     */
    private val rs = RepositorySwitcher(RepoContext(DatabaseHelper.database, mode = OperationMode.STAND_ALONE))
    private val repo = rs.barangRepository
    /**
     * Random prefix, e.g. "3FA9C2", so codes such as "3FA9C21" belong to this test instance alone.
     */
    private val tag = UUID.randomUUID().toString().take(6).uppercase()

    /**
     * A repository on a new database file in its own temp directory, for asserts that depend on an
     * empty barang table, such as the code sequence starting at B0001.
     */
    private fun tempRepo() =
        BarangRepository(RepoContext(KeikoDatabase(Files.createTempDirectory("keikopos-test").resolve("k.db").toFile()), mode = OperationMode.STAND_ALONE))

    /**
     * Runs the screen's own loader into two state holders as the screen would, then returns this
     * run's products and the whole stock map keyed by product code.
     */
    private suspend fun listed(): Pair<List<v_BarangModel>, Map<String, List<StockPerLokasi>>> {
        val list = mutableStateOf<List<v_BarangModel>>(emptyList())
        val stock = mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap())
        loadBarangList(repo, list, stock)
        // Only the product list is filtered by tag; callers look up their own codes in the
        // unfiltered stock map.
        return list.value.filter { it.kode.startsWith(tag) } to stock.value
    }

    @Test
    fun `two products with a new category, units and stock per location`() = runBlocking {
        // The category is stored first; the callback passed to applyNewJenis asserts that it is
        // already visible in the repository when called.
        rs.jenisRepository.saveJenis(JenisModel("J$tag", "Minuman"))
        val form = mutableStateOf(BarangModel(kode = "${tag}1"))
        var closed = false
        // The assert below expects applyNewJenis to set the form's kodeJenis to the new category's
        // code and to run the close action.
        applyNewJenis({ assertTrue(rs.jenisRepository.getJenisList().any { it.kode == "J$tag" }) }, JenisModel("J$tag", "Minuman"), { closed = true }, form)
        assertEquals("J$tag" to true, form.value.kodeJenis to closed)

        val teh = form.value.copy(
            nama = "Teh Botol", satuan = "PCS", hpp = 3000.0, harga = 4000.0,
            multiPrices = listOf(BarangMultiPriceModel("M$tag", "DUS", qty = 24.0, harga = 3800.0, hargaGab = 91200.0))
        )
        // A null result means saved; a non-null result is the error message, as the validation
        // test shows. Stock is given per location, TK 10 and GD 30.
        assertNull(saveBarangData(repo, teh, listOf(StockPerLokasi("TK", 10.0), StockPerLokasi("GD", 30.0)), isEdit = false))
        assertNull(saveBarangData(repo, BarangModel("${tag}2", "Kopi Sachet", "J$tag", "PCS", 1000.0, 1500.0), listOf(StockPerLokasi("TK", 5.0)), false))

        val (list, stock) = listed()
        assertEquals(listOf("Kopi Sachet", "Teh Botol"), list.mapNotNull { it.nama }.sorted())
        assertEquals(setOf("TK" to 10.0, "GD" to 30.0), stock.getValue("${tag}1").map { it.lokasi to it.stok }.toSet())
        // hargaGab is stored as given: 24 × 3800 = 91200.
        assertEquals(listOf("DUS" to 91200.0), repo.getMultiPriceByBarang("${tag}1").map { it.satuan to it.hargaGab })

        // What the screen hands to its caller after the save (on the UI thread, so looked up here).
        loadAndSendBarangResult({}, null, repo, teh)
        val result = repo.getVBarangByKode(teh.kode)
        // The view's stok is the sum over locations, 10 + 30 = 40, and it carries the one DUS
        // multi price.
        assertEquals(40.0 to 1, result?.stok to result?.multiPrices?.size)
    }

    @Test
    fun `an empty code or name gives the code's message and saves nothing`() = runBlocking {
        // A code of a single space counts as empty, and the code is checked before the name.
        assertEquals("Kode tidak boleh kosong", saveBarangData(repo, BarangModel(kode = " ", nama = "X"), emptyList(), false))
        assertEquals("Nama tidak boleh kosong", saveBarangData(repo, BarangModel(kode = "${tag}9", nama = ""), emptyList(), false))
        // A failed validation writes nothing.
        assertNull(repo.getBarangByKode("${tag}9"))
    }

    @Test
    fun `edit, delete and find products`() = runBlocking {
        saveBarangData(repo, BarangModel("${tag}A", "Gula Pasir", satuan = "KG", harga = 15000.0), listOf(StockPerLokasi("TK", 8.0)), false)
        saveBarangData(repo, BarangModel("${tag}B", "Garam", satuan = "PCS", harga = 3000.0), emptyList(), false)

        val edited = repo.getBarangByKode("${tag}A")!!.copy(nama = "Gula Pasir 1kg", harga = 16000.0)
        // isEdit = true allows saving over an existing code; with false the same code is refused
        // with "Kode sudah digunakan", as the auto-code test shows.
        assertNull(saveBarangData(repo, edited, listOf(StockPerLokasi("TK", 8.0)), isEdit = true))
        assertEquals(16000.0, repo.getBarangByKode("${tag}A")?.harga)

        // deleteBarang returns the number of rows affected, 1 here.
        assertEquals(1, repo.deleteBarang("${tag}B"))
        assertEquals(listOf("Gula Pasir 1kg"), listed().first.map { it.nama })

        // The product search (CariBarang's pages) finds by code or name, live products only.
        val found = repo.getVBarangList().filter { it.isDeleted == 0 && it.kode.startsWith(tag) && it.nama.orEmpty().contains("gula", true) }
        assertEquals(listOf("${tag}A"), found.map { it.kode })
        // The autocomplete count takes a LIKE pattern with its own % wildcards; the deleted
        // product counts 0.
        assertEquals(0L, repo.getBarangCountForAutocomplete("%${tag}B%"))
    }

    @Test
    fun `three multi prices, one deleted`() = runBlocking {
        val mpRepo = rs.barangMultiPriceRepository
        saveBarangData(repo, BarangModel("${tag}M", "Mie Instan", satuan = "PCS", harga = 3000.0), emptyList(), false)
        // multiPriceWithQty sets qty and recomputes hargaGab = qty × harga: 5 × 2900 = 14500, 40 ×
        // 2900 = 116000, 200 × 2900 = 580000.
        listOf("PAK" to 5.0, "DUS" to 40.0, "BAL" to 200.0).forEach { (satuan, qty) ->
            val item = multiPriceWithQty(BarangMultiPriceModel(UUID.randomUUID().toString(), satuan, "${tag}M", harga = 2900.0), qty)
            saveMultiPriceOnHargaDone { mpRepo.saveMultiPrice(item) }
        }
        val saved = mpRepo.getBarangMultiPriceByKodeBarang("${tag}M")
        assertEquals(listOf(14500.0, 116000.0, 580000.0), saved.map { it.hargaGab })

        // The middle entry is deleted by its id; the remaining two keep their order.
        deleteMultiPriceItem({ mpRepo.deleteMultiPrice(it.id) }, saved[1])
        assertEquals(listOf("PAK", "BAL"), mpRepo.getBarangMultiPriceByKodeBarang("${tag}M").map { it.satuan })
    }

    @Test
    fun `auto code and duplicate code check`() = runBlocking {
        // The highest number among codes of the form B plus digits, plus one, padded to four
        // digits: B0012 gives B0013, while "BX" and "8991234" are passed over.
        assertEquals("B0013", nextBarangCode(listOf("B0009", "B0012", "BX", "8991234")))
        assertEquals("B0001", nextBarangCode(emptyList()))

        val r = tempRepo()
        // On the empty temp database this is B0001, since the next one after saving it is B0002.
        val first = getNextBarangCode(r)
        assertNull(saveBarangData(r, BarangModel(first, "Satu"), emptyList(), false))
        assertEquals("B0002", getNextBarangCode(r))
        // Saving the same code again with isEdit false is refused and the stored name stays
        // "Satu".
        assertEquals("Kode sudah digunakan", saveBarangData(r, BarangModel(first, "Dua"), emptyList(), false))
        assertEquals("Satu", r.getBarangByKode(first)?.nama)
        // A deleted code keeps its number and may be saved anew.
        r.deleteBarang(first)
        assertEquals("B0002", getNextBarangCode(r))
        assertNull(saveBarangData(r, BarangModel(first, "Baru"), emptyList(), false))
    }

    @Test
    fun `a small plan takes no new product past its limit`() = runBlocking {
        // A database of its own, so the 500 rows below are the only ones counted.
        val db = KeikoDatabase(Files.createTempDirectory("keikopos-test").resolve("k.db").toFile())
        val r = BarangRepository(RepoContext(db, mode = OperationMode.STAND_ALONE))
        // Under the limit the result is null; the plan name matches ignoring case, "small" here
        // and "Small" below.
        assertNull(barangLimitMessage(r, "small"))
        // 500 raw inserts in one transaction skip saveBarang; at 500 rows the small plan's message
        // names the 500 limit.
        db.transaction { repeat(500) { db.execute("INSERT INTO barang (kode, nama) VALUES (?, ?)", "K$it", "Barang $it") } }
        assertTrue(barangLimitMessage(r, "Small")!!.contains("500 barang"))
        assertNull(barangLimitMessage(r, "enterprise"))
    }

    @Test
    fun `multi price totals follow price, total and quantity`() {
        val dus = BarangMultiPriceModel(satuan = "DUS", qty = 12.0)
        // multiPriceWithHarga sets harga and hargaGab = qty × harga: 12 × 2500 = 30000.
        assertEquals(12.0 * 2500 to 2500.0, multiPriceWithHarga(dus, 2500.0).let { it.hargaGab to it.harga })
        // multiPriceWithHargaGab divides the total by qty, 30000 / 12 = 2500; with qty 0 the price
        // becomes 0.
        assertEquals(2500.0, multiPriceWithHargaGab(dus, 30000.0).harga)
        assertEquals(0.0, multiPriceWithHargaGab(dus.copy(qty = 0.0), 30000.0).harga)
        // Changing qty keeps harga 2500 and recomputes 24 × 2500 = 60000.
        assertEquals(60000.0, multiPriceWithQty(multiPriceWithHarga(dus, 2500.0), 24.0).hargaGab)
    }

    @Test
    fun `saving sends the product, its prices and its stock to the server`() = runBlocking {
        val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
        // A URL-encoded, per-run random path under the root, so each run's data on the server is
        // apart from any other run's.
        val base = "$root/${"barang-${UUID.randomUUID()}@example.com".encodeURLPath()}"
        // Each context has a new empty database and LOCAL_LAN mode on the same base, so a and b
        // share data only through the server.
        fun ctx() = RepoContext(KeikoDatabase(Files.createTempDirectory("keikopos-test").resolve("k.db").toFile()), baseUrl = base, rootUrl = root, mode = OperationMode.LOCAL_LAN)
        val a = ctx()
        val b = ctx()
        val barang = BarangModel("S1", "Sabun", satuan = "PCS", harga = 5000.0,
            multiPrices = listOf(BarangMultiPriceModel("S1-L", "LSN", qty = 12.0, harga = 4800.0, hargaGab = 57600.0)))
        BarangRepository(a).saveBarang(barang, listOf(StockPerLokasi("TK", 7.0)))
        BarangRepository(a).uploadUnsynced()

        // b starts empty, so the product, its stock of 7 and its LSN multi price can only arrive
        // through the full download.
        SyncRepository(b).downloadMasterData(full = true)
        val got = BarangRepository(b).getVBarangByKode("S1")
        assertEquals(Triple("Sabun", 7.0, listOf("LSN")), Triple(got?.nama, got?.stok, got?.multiPrices?.map { it.satuan }))
    }
}
