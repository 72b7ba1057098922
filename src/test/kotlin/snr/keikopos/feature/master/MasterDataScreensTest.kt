/*
 * Each test opens one master-data screen on a fresh database and fills its form through the shared
 * type and click helpers. It checks the outcome by reading the repository directly inside waitFor,
 * since saves land asynchronously. All four tests follow the same path: two inserts, an update
 * through the row's edit dialog, a delete, a search, then a save that must be refused. The edit
 * and search helpers hold the dialog-opening and filter checks that every test repeats.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.shared.repository.OperationMode
import kotlin.test.Test
import kotlin.test.assertEquals

/** The jobs of the supplier, location, EDC and cost-type screens, and their code rules. */
@OptIn(ExperimentalTestApi::class)
class MasterDataScreensTest {
    /**
     * Opens a row's edit dialog through its "Ubah <code>" icon and blocks until the title "Edit
     * <what>" shows, so the typing that follows targets the dialog's fields.
     */
    private fun ComposeUiTest.edit(code: String, what: String) {
        onNodeWithContentDescription("Ubah $code").performClick()
        waitForText("Edit $what")
    }

    /**
     * Proves the search both hides and shows rows: [miss] must make [shown] disappear before [hit]
     * brings it back, so a filter that ignores its input fails the first wait.
     */
    private fun ComposeUiTest.search(hit: String, miss: String, shown: String) {
        type("Cari", miss)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(shown).fetchSemanticsNodes().isEmpty() }
        type("Cari", hit)
        waitForText(shown)
    }

    /**
     * Shorthand for a 5-second waitUntil; the condition is polled, so it may query the repository
     * many times.
     */
    private fun ComposeUiTest.waitFor(condition: () -> Boolean) = waitUntil(timeoutMillis = 5_000) { condition() }

    @Test
    fun `supplier job, reaching the stand-in, and a duplicate code`() = masterScreenTest(OperationMode.LOCAL_LAN) { t ->
        setContent { t.Screen { SupplierScreen(onBack = {}) } }
        // Sorted by kode so the comparisons don't depend on the repository's row order.
        val list = { io { t.switcher.supplierRepository.getSupplierList() }.sortedBy { it.kode } }
        // AUTO fills the code field; the expected result shows the first two AUTO codes are S0001
        // and S0002.
        click("AUTO"); type("Nama Supplier", "pt maju"); click("SIMPAN")
        waitFor { list().size == 1 }
        click("AUTO"); type("Nama Supplier", "cv jaya"); click("SIMPAN")
        // Names are typed in lower case, and the test expects them stored with each word
        // capitalised, so "pt maju" becomes "Pt Maju".
        waitFor { list().map { it.kode to it.nama } == listOf("S0001" to "Pt Maju", "S0002" to "Cv Jaya") }
        // In LOCAL_LAN mode the test expects both rows to reach the server at standInRoot under
        // this test's tenant; serverRows reads them back, so this wait covers the sync path.
        waitFor { t.serverRows("supplier").mapNotNull { it.text("kode") }.sorted() == listOf("S0001", "S0002") }

        edit("S0002", "Supplier"); type("Telepon", "021-555"); click("UPDATE")
        waitFor { list().single { it.kode == "S0002" }.telepon == "021-555" }
        edit("S0001", "Supplier"); click("HAPUS")
        waitFor { list().map { it.kode } == listOf("S0002") }
        search(hit = "jaya", miss = "zzz", shown = "Cv Jaya")

        // Typing S0002 by hand collides with the surviving supplier. The refusal must leave that
        // supplier's name as "Cv Jaya".
        type("Kode", "S0002"); type("Nama Supplier", "lain"); click("SIMPAN")
        waitForText("Kode S0002 sudah terdaftar")
        assertEquals("Cv Jaya", list().single().nama)
    }

    @Test
    fun `lokasi job and an empty name`() = masterScreenTest { t ->
        setContent { t.Screen { LokasiScreen(onBack = {}) } }
        val list = { io { t.switcher.lokasiRepository.getLokasiList() } }
        // Kode "tk" with no name is refused; the later expectation of "TK" shows the code is
        // stored in upper case.
        type("Kode", "tk"); click("SIMPAN")
        waitForText("Nama tidak boleh kosong")
        type("Nama Lokasi", "toko"); click("SIMPAN")
        waitFor { list().size == 1 }
        type("Kode", "GD"); type("Nama Lokasi", "gudang"); click("SIMPAN")
        // The test doesn't sort this list, so GD coming before TK must be the order getLokasiList
        // returns.
        waitFor { list().map { it.kode to it.nama } == listOf("GD" to "Gudang", "TK" to "Toko") }

        edit("GD", "Lokasi"); type("Nama Lokasi", "gudang utama"); click("UPDATE")
        waitFor { list().single { it.kode == "GD" }.nama == "Gudang Utama" }
        edit("TK", "Lokasi"); click("HAPUS")
        waitFor { list().map { it.kode } == listOf("GD") }
        search(hit = "utama", miss = "zzz", shown = "Gudang Utama")
    }

    @Test
    fun `EDC job and a duplicate account`() = masterScreenTest { t ->
        setContent { t.Screen { EDCScreen(onBack = {}) } }
        val list = { io { t.switcher.edcRepository.getEdcList() }.sortedBy { it.noAccount } }
        // Only the account suffix is typed. The expected "111102001" shows the screen adds the
        // prefix 111102, and the bank name is stored in upper case.
        type("No Account", "001"); type("Nama Bank", "bca"); click("SIMPAN")
        waitFor { list().size == 1 }
        type("No Account", "002"); type("Nama Bank", "bni"); click("SIMPAN")
        waitFor { list().map { it.noAccount to it.bank } == listOf("111102001" to "BCA", "111102002" to "BNI") }

        edit("111102002", "EDC"); type("Nama Bank", "bni syariah"); click("UPDATE")
        waitFor { list().single { it.noAccount == "111102002" }.bank == "BNI SYARIAH" }
        edit("111102001", "EDC"); click("HAPUS")
        waitFor { list().map { it.noAccount } == listOf("111102002") }
        search(hit = "syariah", miss = "zzz", shown = "BNI SYARIAH")

        // Retyping suffix 002 yields 111102002 again, which already exists, so the save is refused
        // with the full number in the message.
        type("No Account", "002"); type("Nama Bank", "mandiri"); click("SIMPAN")
        waitForText("No Account 111102002 sudah terdaftar")
    }

    @Test
    fun `biaya job under an expense header and a duplicate code`() = masterScreenTest { t ->
        CoASeeder.seed(t.switcher.repoContext.db)
        setContent { t.Screen { BiayaScreen(onBack = {}) } }
        val list = { io { t.switcher.biayaRepository.getBiayaList() } }
        waitForText("611101 - Beban Operasional")
        // AUTO codes sit under header 611101, giving 611101001 and then 611101002, as the
        // expectation shows.
        click("AUTO"); type("Nama Biaya", "listrik"); click("SIMPAN")
        waitFor { list().size == 1 }
        click("AUTO"); type("Nama Biaya", "air"); click("SIMPAN")
        waitFor { list().map { it.kode to it.nama } == listOf("611101001" to "Listrik", "611101002" to "Air") }

        edit("611101002", "Biaya"); type("Nama Biaya", "air pdam"); click("UPDATE")
        waitFor { list().single { it.kode == "611101002" }.nama == "Air Pdam" }
        edit("611101001", "Biaya"); click("HAPUS")
        waitFor { list().map { it.kode } == listOf("611101002") }
        search(hit = "pdam", miss = "zzz", shown = "Air Pdam")

        // Kode "002" is expanded to 611101002 under the same header and clashes with the remaining
        // row.
        type("Kode", "002"); type("Nama Biaya", "lain"); click("SIMPAN")
        waitForText("Kode 611101002 sudah terdaftar")
    }
}
