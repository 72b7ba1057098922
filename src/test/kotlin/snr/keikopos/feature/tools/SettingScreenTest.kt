/*
 * Exercises the settings screen's save task, its Simpan button and the supervisor-gated reset, all
 * on one SettingScreen whose sessionManager writes to the tests' data directory. SaveSettingsTask
 * and resetSettingsAuth take each form field as its own MutableState. The tests therefore build
 * those states with the s and b helpers and give meaningful values to only a few. Results are read
 * from sm, the toast level and the error state. Because sm is shared and persisted, each test
 * first sets the fields it depends on.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.master.click
import snr.keikopos.feature.master.masterScreenTest
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The settings form's save and reset, on the data directory of the tests (target/test-home). */
class SettingScreenTest {
    /**
     * Background scope handed to the tasks; cancelled after each test so no launched work outlives
     * it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val screen = SettingScreen()
    /**
     * Read through a getter each time, so it is always the screen's own session.
     */
    private val sm get() = screen.sessionManager
    /**
     * Holds the level of the last toast, from which tests read Success or Danger.
     */
    private val toast = mutableStateOf(ToastLevel.Info)

    @AfterEach
    fun tearDown() = scope.cancel()

    private fun s(v: String) = mutableStateOf(v)
    private fun b(v: Boolean) = mutableStateOf(v)

    /**
     * The positional arguments follow SaveSettingsTask's parameter order. Only mode, ip,
     * terminalId and terminalError vary here; the rest keep fixed values such as printer "POS-58"
     * and "1.000".
     */
    private fun saveTask(mode: String, ip: String, terminalId: MutableState<String>, terminalError: MutableState<String?>) =
        SaveSettingsTask(
            screen, b(false), s(mode), s(ip), scope, toast, SnackbarHostState(), terminalId, terminalError, s("TK"),
            s("System"), s("Default"), s(""), s("POS-58"), s("58"), b(false), s("40"), b(false), b(true), b(false),
            b(false), s("1.000"), s("POS"), s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""), s("Terima kasih"),
            s("1"), b(false), b(false), b(false), s(""), s("kasir@toko.test"), s(""), s("DEV-1"),
            s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""),
        )

    @Test
    fun `LOCAL_LAN with the stand-in's address is saved and read back after a restart`() = runBlocking {
        val error = mutableStateOf<String?>(null)
        // Passes the session's current terminalId, so the save is expected to succeed.
        saveTask("LOCAL_LAN", "127.0.0.1", s(sm.terminalId), error).run()

        // A new SessionManager on the same directory reads what was written, as after a restart.
        val reopened = SessionManager(File(System.getProperty("keikopos.home")))
        assertEquals("LOCAL_LAN", reopened.operationMode)
        assertEquals("127.0.0.1", reopened.localServerIp)
        assertEquals("POS-58", reopened.printerName)
        // The form's "1.000" is read with '.' as a thousands separator, giving 1000.0.
        assertEquals(1000.0, reopened.pointKonversi)
        assertEquals(ToastLevel.Success, toast.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a PPOB margin saved by Simpan IAK keeps its value through Simpan`() = masterScreenTest { t ->
        sm.operationMode = "STAND_ALONE"
        // Stored with a decimal part. After Simpan the expected value is "1500", so the save
        // rewrites the margin's text while keeping its value.
        sm.pulsaUpsell = "1500.0"
        setContent { t.Screen { screen.Content() } }
        click("Simpan")
        // Waits for the stored text to change rather than for a fixed value, then checks what it
        // became.
        waitUntil(timeoutMillis = 5_000) { sm.pulsaUpsell != "1500.0" }
        assertEquals("1500", sm.pulsaUpsell)
    }

    @Test
    fun `a terminal id bound to another device is refused`() = runBlocking {
        sm.operationMode = "STAND_ALONE"
        sm.deviceId = "DEV-1"
        // Rebuilds the shared switcher after the mode change and before the bound device is
        // stored.
        RepositoryHelper.resetSwitcher()
        // Terminal T-9 is bound to DEV-9, named "Kasir 2", while this device is DEV-1.
        RepositoryHelper.boundedDeviceRepository.upsert(BoundedDeviceModel("B-9", "DEV-9", "T-9", deviceName = "Kasir 2"))
        val terminalId = s("T-9")
        val error = mutableStateOf<String?>(null)

        saveTask("STAND_ALONE", "", terminalId, error).run()

        // The error names both the terminal and the other device, and the toast turns Danger.
        assertEquals("Terminal ID 'T-9' sudah digunakan oleh perangkat 'Kasir 2'", error.value)
        assertEquals(ToastLevel.Danger, toast.value)
    }

    @Test
    fun `reset needs the supervisor's right password`() = runBlocking {
        val db = DatabaseHelper.database
        val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))
        // Seeds a tenant whose admin user the test signs in as; the test expects that user's
        // password to be "admin".
        DbSeeder.seedNewTenant(db, switcher)
        sm.printerName = "POS-58"
        val admin = db.userDao().getActiveUsers().first { it.userName == "admin" }
        val error = mutableStateOf<String?>(null)
        val printerName = s("POS-58")

        // Only the user, password and printerName slots carry meaning here. printerName is one
        // shared state, so the clear is visible after the call.
        suspend fun reset(user: UserEntity, password: String) = resetSettingsAuth(
            switcher.userRepository, screen, error, mutableStateOf(user), s(password), s(""), s(""), s(""), printerName,
            s(""), s(""), b(false), s(""), b(false), b(false), b(false), b(false), s(""), s(""), s(""), s(""),
            s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""), s(""), scope, toast, SnackbarHostState(), b(true),
        )

        // A wrong password sets the error and leaves the session's printer name untouched.
        reset(admin, "salah")
        assertEquals("Autentikasi gagal: pengguna atau password salah", error.value)
        assertEquals("POS-58", sm.printerName)

        // The right password clears the error and empties both the form's printer field and the
        // stored setting.
        reset(admin, "admin")
        assertNull(error.value)
        assertEquals("", printerName.value)
        assertEquals("", sm.printerName)
    }
}
