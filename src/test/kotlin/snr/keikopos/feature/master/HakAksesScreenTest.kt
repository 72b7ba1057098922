/*
 * Drives the access-level screen through its whole cycle and checks the results both in the
 * hak-akses repository and in a signed-in session's rights. It runs on a fresh masterScreenTest
 * database, so the repository starts with no levels. Every UI step is followed by waitUntil or
 * waitForText because saves and deletes finish asynchronously. The order matters: Gudang must be
 * the only level when HAPUS is first tried, and Kasir must exist before the final delete can
 * succeed.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.UsersModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class HakAksesScreenTest {
    @Test
    fun `a new level grants its users only its keys, and the last level stays`() = masterScreenTest { t ->
        setContent { t.Screen { HakAksesScreen(onBack = {}) } }
        val repo = t.switcher.hakAksesRepository

        // Creates level "Gudang" with only Barang and Pembelian ticked; every other key stays off,
        // which the permission checks below rely on.
        type("Level", "Gudang"); onNodeWithText("Barang").performClick(); onNodeWithText("Pembelian").performClick(); click("SIMPAN")
        waitUntil(timeoutMillis = 5_000) { io { repo.getAllHakAkses() }.map { it.level } == listOf("Gudang") }
        // Stores a user on level "Gudang". The test expects restoreSession to load that level's
        // rights for session.userId; if currentHakAkses stays null, the !! fails the test.
        io { t.switcher.userRepository.saveUser(UsersModel("u-1", "gudang1", "Gudang Satu", "1", "Gudang")) }
        t.session.userId = "gudang1"
        t.switcher.userRepository.restoreSession(t.session)
        val rights = t.session.currentHakAkses!!
        assertTrue(hasPermission(rights, "Barang") && hasPermission(rights, "Pembelian"))
        assertFalse(hasPermission(rights, "Penjualan") || hasPermission(rights, "Users"))

        // The edit icon's content description is "Ubah " plus the level name. Waiting for the
        // dialog title makes sure HAPUS is pressed inside the dialog.
        onNodeWithContentDescription("Ubah Gudang").performClick(); waitForText("Edit Level Akses")
        click("HAPUS")
        // With one level left the delete is refused, and the repository still holds Gudang.
        waitForText("Hanya ada 1 Level Akses. Tidak bisa dihapus.")
        assertEquals(listOf("Gudang"), io { repo.getAllHakAkses() }.map { it.level })

        // "gudang" differs from the saved level only in case, and the expected duplicate message
        // shows that the name check ignores case.
        click("BATAL"); type("Level", "gudang"); click("SIMPAN")
        waitForText("Level gudang sudah ada")
        type("Level", "Kasir"); click("SIMPAN")
        // Size 2 proves Kasir was saved as a second level, which lifts the one-level guard so
        // Kasir's delete goes through.
        waitUntil(timeoutMillis = 5_000) { io { repo.getAllHakAkses() }.size == 2 }
        onNodeWithContentDescription("Ubah Kasir").performClick(); waitForText("Edit Level Akses")
        click("HAPUS")
        waitUntil(timeoutMillis = 5_000) { io { repo.getAllHakAkses() }.map { it.level } == listOf("Gudang") }
    }
}
