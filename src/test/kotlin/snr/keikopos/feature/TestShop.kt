package snr.keikopos.feature

import io.ktor.http.encodeURLPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.db.seeder.ConnectedAccountSeeder
import snr.keikopos.models.HakAksesModel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.util.UUID

/**
 * A shop as a finished login leaves it, in [dir]: the seeded chart of accounts, a signed-in user
 * allowed to edit, and the repositories; in LOCAL_LAN they reach the server stand-in on 127.0.0.1
 * at the port in `keikopos.server.port` under a tenant of their own.
 */
class TestShop(dir: File, mode: OperationMode = OperationMode.STAND_ALONE) {
    val db = KeikoDatabase(File(dir, "keikopos.db")).also { CoASeeder.seed(it); ConnectedAccountSeeder.seed(it) }
    private val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
    val switcher = RepositorySwitcher(
        RepoContext(db, baseUrl = "$root/${"shop-${UUID.randomUUID()}@example.com".encodeURLPath()}", rootUrl = root, mode = mode)
    )
    val session = SessionManager(dir).apply {
        userId = "kasir1"
        // The "Editing" right lets the view models under test save.
        currentHakAkses = HakAksesModel("01", "Admin", """["Editing"]""")
    }

    fun close() = db.connection.close()
}

/** Waits until every coroutine launched in this scope (e.g. by a view model made with it) has finished. */
suspend fun CoroutineScope.settle() {
    // Children started while waiting are caught on the next pass. The loop returns only when a
    // pass finds none active.
    while (true) {
        val running = coroutineContext.job.children.filter { it.isActive }.toList()
        if (running.isEmpty()) return
        running.joinAll()
    }
}

/** Today as stored at the start of `tanggal`, `yyyy-MM-dd`. */
fun today(): String = java.time.LocalDate.now().toString()

/**
 * A day of trade on [day]: 500.000 cash put in as capital, a cash sale of 100.000 (cost 60.000), a
 * credit sale of 50.000 (cost 30.000) and a purchase of 200.000 paid 150.000 in cash, the rest on credit.
 */
fun TestShop.recordDay(day: String = today()) {
    // Cash runs 500.000 after KM-1, 600.000 after PJ-1, and 450.000 after the 150.000 paid on
    // PB-1.
    db.execute("INSERT INTO kas (no_trx, tanggal, jenis, keterangan, jumlah) VALUES ('KM-1', ?, 'MASUK', 'Modal awal', 500000)", "$day 07:00:00")
    db.execute("INSERT INTO jual_head (no_trx, tanggal, total, tunai) VALUES ('PJ-1', ?, 100000, 100000)", "$day 09:00:00")
    // sub_hpp is qty × hpp: 2 × 30.000 = 60.000, the cost posted for PJ-1.
    db.execute("INSERT INTO jual_detail (id, no_trx, qty, hpp, sub_hpp) VALUES ('PJ-1-1', 'PJ-1', 2, 30000, 60000)")
    db.execute("INSERT INTO jual_head (no_trx, tanggal, customer, nama_customer, total, kredit) VALUES ('PJ-2', ?, 'C1', 'Bu Ani', 50000, 50000)", "$day 10:00:00")
    db.execute("INSERT INTO jual_detail (id, no_trx, qty, hpp, sub_hpp) VALUES ('PJ-2-1', 'PJ-2', 1, 30000, 30000)")
    db.execute(
        "INSERT INTO beli_head (no_trx, tanggal, supplier, nama_supplier, total, tunai, kredit) VALUES ('PB-1', ?, 'S1', 'Sumber Makmur', 200000, 150000, 50000)",
        "$day 11:00:00"
    )
}
