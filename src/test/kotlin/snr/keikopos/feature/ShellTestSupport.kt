package snr.keikopos.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.NavigatorDisposeBehavior
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.nio.file.Files

/**
 * Outside composition there is no state to save: content runs as it is, and nothing is kept that
 * would need removing.
 */
private object NoSavedState : SaveableStateHolder {
    @Composable
    override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()
    override fun removeState(key: Any) {}
}

/** A navigator outside composition: the screens' logic pushes and replaces on it as on the app's. */
@OptIn(InternalVoyagerApi::class)
internal fun testNavigator(vararg screens: Screen) =
    Navigator(screens.toList(), "test", NoSavedState, NavigatorDisposeBehavior(), null)

/**
 * What a finished master login leaves on this device (the licence check can't be passed here):
 * the tenant id and email in the session; the seeded Admin user (admin/admin, every right) and a
 * cashier (kasir/rahasia, rights Penjualan and LPenjualan) in the database.
 */
internal class SignedInTenant {
    // Each instance gets its own temporary directory, so the database and the session never carry
    // over between tests.
    val dir: File = Files.createTempDirectory("keikopos-shell").toFile()
    val db = KeikoDatabase(File(dir, "keikopos.db"))
    val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))
    val session = SessionManager(dir)

    init {
        runBlocking { DbSeeder.seedNewTenant(db, switcher) }
        // The Kasir level must exist in hak_akses before a user row names it. Its rights are a
        // JSON array of right names.
        db.execute("INSERT INTO hak_akses (id, level, akses) VALUES (?, ?, ?)", "01", "Kasir", """["Penjualan","LPenjualan"]""")
        db.execute(
            "INSERT INTO users (id, user_id, user_name, password, level) VALUES (?, ?, ?, ?, ?)",
            "kasir", "K01", "kasir", "rahasia", "Kasir"
        )
        // Tenant id and email are set as a master login would leave them; the login under test
        // reads them from here.
        session.id = TENANT_ID
        session.muEmail = "toko@example.com"
    }

    companion object {
        const val TENANT_ID = "tenant-uid"
    }
}
