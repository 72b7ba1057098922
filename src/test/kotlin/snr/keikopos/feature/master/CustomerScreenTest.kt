/*
 * Drives the customer master screen through the Compose UI test API inside masterScreenTest, whose
 * t supplies the switcher and a Screen wrapper. The test works the form through labelled fields
 * and buttons, and reads the stored customers from the repository inside io. Every change is
 * checked by waiting until the repository or the screen shows it, not by a single read.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import snr.keikopos.import_data.DataImporter
import snr.keikopos.import_data.SqlServerConfig
import snr.keikopos.import_data.SqlServerReader
import snr.keikopos.models.CustomerModel
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CustomerScreenTest {
    @Test
    fun `add two customers, edit one, delete one, search`() = masterScreenTest { t ->
        setContent { t.Screen { CustomerScreen(onBack = {}) } }
        val repo = t.switcher.customerRepository

        // The name is typed in lower case, and the assertion below expects it stored as "Budi
        // Santoso".
        type("Kode", "C0001"); type("Nama Customer", "budi santoso"); type("Telepon", "0811"); click("SIMPAN")
        waitForText("Customer baru ditambahkan")
        // AUTO fills in the next code, which is C0002 after C0001, as the assertion below expects.
        click("AUTO"); type("Nama Customer", "Ani"); click("SIMPAN")
        // Polls the repository until both rows exist, instead of reading it once right after the
        // click.
        waitUntil(timeoutMillis = 5_000) { io { repo.getCustomerList() }.size == 2 }
        assertEquals(listOf("C0001" to "Budi Santoso", "C0002" to "Ani"), io { repo.getCustomerList() }.sortedBy { it.kode }.map { it.kode to it.nama })

        // Each row's edit button is found by its content description, "Ubah" followed by the code.
        onNodeWithContentDescription("Ubah C0002").performClick()
        waitForText("Edit Customer")
        type("Alamat", "Jl. Mawar 1"); click("UPDATE")
        waitUntil(timeoutMillis = 5_000) { io { repo.getCustomerList() }.single { it.kode == "C0002" }.alamat == "Jl. Mawar 1" }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Customer diperbarui").fetchSemanticsNodes().isNotEmpty() }

        onNodeWithContentDescription("Ubah C0001").performClick()
        waitForText("Edit Customer")
        // HAPUS in the edit form deletes C0001, which leaves only C0002.
        click("HAPUS")
        waitUntil(timeoutMillis = 5_000) { io { repo.getCustomerList() }.map { it.kode } == listOf("C0002") }

        type("Cari", "zzz")
        // A search with no match hides Ani. The search "an" then finds "Ani", so matching ignores
        // case.
        waitUntil { onAllNodesWithText("Ani").fetchSemanticsNodes().isEmpty() }
        type("Cari", "an")
        waitForText("Ani")
    }

    @Test
    fun `an empty name is refused and an existing code opens that customer`() = masterScreenTest { t ->
        io { t.switcher.customerRepository.saveCustomer(CustomerModel("id-7", "C0007", "Sari")) }
        setContent { t.Screen { CustomerScreen(onBack = {}) } }
        // C0009 with no name is refused, so only the pre-saved C0007 stays stored.
        type("Kode", "C0009"); click("SIMPAN")
        waitForText("Nama tidak boleh kosong")
        assertEquals(listOf("C0007"), io { t.switcher.customerRepository.getCustomerList() }.map { it.kode })

        // Confirming an existing code from the keyboard opens that customer for editing, with its
        // name filled in.
        type("Kode", "C0007"); field("Kode").performImeAction()
        waitForText("Edit Customer")
        field("Nama Customer").assertTextContains("Sari")
    }

    @Test
    fun `customers imported from Salesoft show in the list`() = masterScreenTest { t ->
        val reader = object : SqlServerReader(SqlServerConfig("127.0.0.1", 1, "x", "u", "p")) {
            // Returns the same two rows whatever SQL the importer sends.
            override fun query(sql: String) = listOf(mapOf("kode" to "C1", "nama" to "Budi"), mapOf("kode" to "C2", "nama" to "Ani"))
        }
        // The import writes into t.switcher.repoContext.db, the same database the screen reads.
        io { DataImporter(t.switcher.repoContext.db).importCustomer(reader) {} }
        setContent { t.Screen { CustomerScreen(onBack = {}) } }
        waitForText("Budi"); waitForText("Ani")
    }
}
