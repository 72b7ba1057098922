package snr.keikopos.feature.master

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CustomerScreenTest {
    @Test
    fun `add two customers, edit one, delete one, search`() = masterScreenTest { t ->
        setContent { t.Screen { CustomerScreen(onBack = {}) } }
        val repo = t.switcher.customerRepository

        type("Kode", "C0001"); type("Nama Customer", "budi santoso"); type("Telepon", "0811"); click("SIMPAN")
        waitForText("Customer baru ditambahkan")
        click("AUTO"); type("Nama Customer", "Ani"); click("SIMPAN")
        waitUntil(timeoutMillis = 5_000) { io { repo.getCustomerList() }.size == 2 }
        assertEquals(listOf("C0001" to "Budi Santoso", "C0002" to "Ani"), io { repo.getCustomerList() }.sortedBy { it.kode }.map { it.kode to it.nama })

        onNodeWithContentDescription("Ubah C0002").performClick()
        waitForText("Edit Customer")
        type("Alamat", "Jl. Mawar 1"); click("UPDATE")
        waitUntil(timeoutMillis = 5_000) { io { repo.getCustomerList() }.single { it.kode == "C0002" }.alamat == "Jl. Mawar 1" }

        onNodeWithContentDescription("Ubah C0001").performClick()
        waitForText("Edit Customer")
        click("HAPUS")
        waitUntil(timeoutMillis = 5_000) { io { repo.getCustomerList() }.map { it.kode } == listOf("C0002") }

        type("Cari", "zzz")
        waitUntil { onAllNodesWithText("Ani").fetchSemanticsNodes().isEmpty() }
        type("Cari", "an")
        waitForText("Ani")
    }

    @Test
    fun `an empty name is refused with the screen's message`() = masterScreenTest { t ->
        setContent { t.Screen { CustomerScreen(onBack = {}) } }
        type("Kode", "C0009"); click("SIMPAN")
        waitForText("Nama tidak boleh kosong")
        assertEquals(emptyList(), io { t.switcher.customerRepository.getCustomerList() })
    }
}
