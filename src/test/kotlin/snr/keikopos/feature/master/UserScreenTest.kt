/*
 * Drives UserScreen through the desktop Compose test harness of masterScreenTest, using its type,
 * click, field and waitForText helpers and its switcher's repositories. Each test first stores two
 * access levels, then fills the labelled fields, picks a level from the dropdown and presses the
 * form's buttons. Results are checked by polling the user repository inside waitUntil, because a
 * save shows up in the repository only some time after the click.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UserScreenTest {
    /**
     * Two levels whose names, Admin and Kasir, are the entries picked from the dropdown; the third
     * argument lists their rights as a JSON array.
     */
    private fun MasterScreenTest.levels() = io {
        switcher.hakAksesRepository.saveHakAkses(HakAksesModel("L1", "Admin", """["Users"]"""))
        switcher.hakAksesRepository.saveHakAkses(HakAksesModel("L2", "Kasir", """["Penjualan"]"""))
    }

    /** Opens the level dropdown of the form. */
    private fun androidx.compose.ui.test.ComposeUiTest.openLevels() {
        // The dropdown is found by its DropdownList role rather than by text, so the form is
        // expected to show exactly one such node.
        onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.DropdownList)).performClick()
    }

    @Test
    fun `add two users, edit one, delete one, search`() = masterScreenTest { t ->
        t.levels()
        setContent { t.Screen { UserScreen(onBack = {}) } }
        val repo = t.switcher.userRepository

        type("User id", "u1"); type("Username", "budi"); type("Password", "1234")
        openLevels(); onNodeWithText("Admin").performClick(); click("SIMPAN")
        // Polls the repository through io for up to 5 seconds until the new user is stored.
        waitUntil(timeoutMillis = 5_000) { io { repo.getActiveUsers() }.size == 1 }
        type("User id", "u2"); type("Username", "ani"); openLevels(); onNodeWithText("Kasir").performClick(); click("SIMPAN")
        waitUntil(timeoutMillis = 5_000) { io { repo.getActiveUsers() }.size == 2 }

        // Index 1 edits u2, as the wait below shows: its stored phone number becomes 0812.
        onAllNodesWithContentDescription("Ubah User")[1].performClick()
        waitForText("Edit User")
        type("No HP", "0812"); click("UPDATE")
        waitUntil(timeoutMillis = 5_000) { io { repo.getActiveUsers() }.single { it.userId == "u2" }.noHP == "0812" }
        waitForText("User diperbarui")

        // Index 0 is then u1, and deleting it leaves only u2.
        onAllNodesWithContentDescription("Ubah User")[0].performClick()
        waitForText("Edit User")
        click("HAPUS")
        waitUntil(timeoutMillis = 5_000) { io { repo.getActiveUsers() }.map { it.userId } == listOf("u2") }

        type("Cari", "zzz")
        waitUntil { onAllNodesWithText("ani").fetchSemanticsNodes().isEmpty() }
        // "AN" finds "ani", so the search ignores case; "zzz" above shows that non-matching rows
        // are hidden.
        type("Cari", "AN")
        waitForText("ani")
    }

    @Test
    fun `user validation, an existing user id and the last user`() = masterScreenTest { t ->
        t.levels()
        io { t.switcher.userRepository.saveUser(UsersModel("id1", "solo", "Solo", "1", "Admin")) }
        setContent { t.Screen { UserScreen(onBack = {}) } }
        // Messages come in order: user id, then username, then level, each shown while the fields
        // before it are filled.
        click("SIMPAN"); waitForText("User id tidak boleh kosong")
        type("User id", "u1"); click("SIMPAN"); waitForText("Username tidak boleh kosong")
        type("Username", "budi"); click("SIMPAN"); waitForText("Pilih Level Akses")
        // Adding with an existing user id is refused with an error message, and the repository
        // still holds only the one user.
        openLevels(); onNodeWithText("Kasir").performClick(); type("User id", "solo"); click("SIMPAN")
        waitForText("Error Save: User id solo sudah ada")
        assertEquals(listOf("solo" to "Solo"), io { t.switcher.userRepository.getActiveUsers() }.map { it.userId to it.userName })

        // The IME action on the user id field loads that existing user into the form in edit mode.
        type("User id", "solo"); field("User id").performImeAction()
        waitForText("Edit User")
        click("HAPUS")
        // The only active user cannot be deleted.
        waitForText("Hanya ada 1 User. Tidak bisa dihapus.")
        assertEquals(listOf("solo"), io { t.switcher.userRepository.getActiveUsers() }.map { it.userId })
    }
}
