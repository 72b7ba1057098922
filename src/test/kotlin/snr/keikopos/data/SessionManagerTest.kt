/*
 * Writes every kind of session value (strings, flags, a number, an enum and an access-level model)
 * through one SessionManager, then reads them back through a second one on the same directory.
 * Each value must therefore be persisted to disk, not only held in memory.
 */
package snr.keikopos.data

import org.junit.jupiter.api.io.TempDir
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.ReceiptFormat
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SessionManagerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `values survive a new session manager on the same data directory`() {
        SessionManager(dir).apply {
            muEmail = "owner@toko.test"
            isRememberMeMaster = true
            userId = "kasir1"
            userName = "to be cleared"
            // Assigning null after a value checks that null clears the stored entry instead of
            // leaving the earlier value.
            userName = null
            lokasi = "GD"
            pointKonversi = 1000.0
            printerFormat = ReceiptFormat.MEDIUM
            currentHakAkses = HakAksesModel("01", "Kasir", """["Penjualan"]""")
        }

        val again = SessionManager(dir)

        assertEquals("owner@toko.test", again.muEmail)
        assertTrue(again.isRememberMeMaster)
        assertEquals("kasir1", again.userId)
        assertNull(again.userName)
        assertEquals("GD", again.lokasi)
        assertEquals(1000.0, again.pointKonversi)
        assertEquals(ReceiptFormat.MEDIUM, again.printerFormat)
        assertEquals(HakAksesModel("01", "Kasir", """["Penjualan"]"""), again.currentHakAkses)
        // The restored rights must still drive checks: READ on "Penjualan" passes because the
        // rights list holds that key.
        assertTrue(again.isAuthorized("Penjualan", "READ"))
    }
}
