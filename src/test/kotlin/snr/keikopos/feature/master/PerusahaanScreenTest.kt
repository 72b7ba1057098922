package snr.keikopos.feature.master

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.jupiter.api.Assumptions.assumeTrue
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.shared.repository.OperationMode
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/**
 * The company screen against the server stand-in. The subscription change needs a signed-up
 * tenant, whose OTP is read from the stand-in's output in the file `keikopos.server.log`; without
 * it that part is skipped.
 */
@OptIn(ExperimentalTestApi::class)
class PerusahaanScreenTest {
    // A 1×1 PNG: the stored logo the main screen's top bar decodes.
    private val logo = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"

    @Test
    fun `company save reaches the session and the stand-in`() = masterScreenTest(OperationMode.LOCAL_LAN, DatabaseHelper.database) { t ->
        t.serverUpload("perusahaan", "id", """[{"id": "P-1", "naPer": "Toko Lama", "slogan": "Murah", "alamat": "Jl. Lama", "tlp": "021"}]""")
        t.session.replacePerusahaan(listOf(PerusahaanEntity("Toko Lama", "Jl. Lama", "021", logo = logo)))
        setContent { t.Screen { PerusahaanScreen(onBack = {}) } }

        waitForText("Toko Lama")
        type("Nama Perusahaan", "Toko Baru"); type("Alamat", "Jl. Melati 2"); click("SIMPAN")
        waitUntil(timeoutMillis = 5_000) { t.session.currentPerusahaan?.naPer == "Toko Baru" }
        assertEquals("Jl. Melati 2", t.session.currentPerusahaan?.alamat)
        assertEquals(logo, t.session.currentPerusahaan?.logo)
        assertNotNull(t.session.comBitmap)
        assertEquals("Toko Baru", t.session.storeName)

        waitUntil(timeoutMillis = 5_000) { t.serverRows("perusahaan").singleOrNull()?.text("naPer") == "Toko Baru" }
        val row = t.serverRows("perusahaan").single()
        assertEquals(listOf("P-1", "Jl. Melati 2", "Murah", logo), listOf(row.text("id"), row.text("alamat"), row.text("slogan"), row.text("logo")))
    }

    @Test
    fun `a subscription change reaches the stand-in`() = masterScreenTest(OperationMode.LOCAL_LAN) { t ->
        val log = System.getProperty("keikopos.server.log")?.let(::File)
        assumeTrue(log?.isFile == true, "keikopos.server.log names no file: the OTP can't be read")
        val auth = t.switcher.authRepository
        io { auth.sendOtp(t.tenant) }
        val otp = Regex("""\[OTP] ${Regex.escape(t.tenant)} -> (\d{6})""").let { p ->
            (1..50).firstNotNullOfOrNull { p.findAll(log!!.readText()).lastOrNull()?.groupValues?.get(1) ?: run { Thread.sleep(100); null } }
        }!!
        assertEquals(true, io { auth.registerWithOtp(t.tenant, "rahasia1", "Budi", otp, listOf("Barang"), "Small", "Toko", "", "", "", false) }.success)
        t.session.muType = "Small"
        setContent { t.Screen { PerusahaanScreen(onBack = {}) } }

        click("Ubah Paket"); onNodeWithText("Medium").performClick(); click("Simpan Paket")
        waitForText("Paket: Medium")
        assertEquals("Medium", t.session.muType)
        assertEquals("Medium", io { auth.loginMaster(t.tenant, "rahasia1") }.user?.type)
    }
}
