package snr.keikopos.feature.transaksi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.HakAksesModel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.util.concurrent.Executors

/**
 * A data directory as a finished login leaves it: session of user "kasir" at location TK with
 * [rights], locations TK and GD, and items A (PCS, hpp 1000, price 1500) and B (PCS, hpp 500,
 * price 800). The switcher runs STAND_ALONE on a database in [dir].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TransaksiTestStore(dir: File, rights: List<String> = listOf("Editing")) {
    /**
     * Must run before any view model is built, since they launch on Dispatchers.Main.
     */
    init {
        // The view models run on Dispatchers.Main: here one thread of the test, not Swing's.
        Dispatchers.setMain(testMain)
    }

    val db = KeikoDatabase(File(dir, "keikopos.db"))
    val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))
    val session = SessionManager(dir).apply {
        userId = "kasir"
        userName = "Kasir"
        lokasi = "TK"
        // Rights are stored as a JSON array of quoted names.
        currentHakAkses = HakAksesModel("L1", "Kasir", rights.joinToString(",", "[", "]") { "\"$it\"" })
    }

    init {
        db.execute("INSERT INTO lokasi (kode, id, nama) VALUES ('TK', 'L-TK', 'Toko'), ('GD', 'L-GD', 'Gudang')")
        db.execute(
            "INSERT INTO barang (kode, nama, satuan, hpp, harga) VALUES " +
                "('A', 'Beras 5kg', 'PCS', 1000, 1500), ('B', 'Minyak 1L', 'PCS', 500, 800)"
        )
    }

    /**
     * OR REPLACE makes this set the level for the row rather than add to it.
     */
    fun stock(kode: String, lokasi: String, stok: Double) =
        db.execute("INSERT OR REPLACE INTO stock (kode, lokasi, stok) VALUES (?, ?, ?)", kode, lokasi, stok)

    /**
     * A missing stock row reads as 0.0.
     */
    fun stok(kode: String, lokasi: String): Double =
        db.query("SELECT stok FROM stock WHERE kode = ? AND lokasi = ?", kode, lokasi) { it.getDouble(1) }.firstOrNull() ?: 0.0

    fun close() {
        // Main is reset before the database closes, so later tests do not get this test's
        // dispatcher.
        Dispatchers.resetMain()
        db.connection.close()
    }
}

/**
 * One thread for every store, so state writes stay in order. It is a daemon so it never holds the
 * JVM open.
 */
private val testMain = Executors.newSingleThreadExecutor { Thread(it, "test-main").apply { isDaemon = true } }.asCoroutineDispatcher()

/** Waits (up to 5 s) for the view model's coroutines to reach [done]. */
fun awaitUntil(what: String = "condition", done: () -> Boolean) {
    // Polls every 10 ms. After 5 s it throws IllegalStateException naming [what].
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Runs [block] on Dispatchers.Main, where the view models' coroutines write their state too. */
fun <T> ui(block: () -> T): T = kotlinx.coroutines.runBlocking(Dispatchers.Main) { block() }
