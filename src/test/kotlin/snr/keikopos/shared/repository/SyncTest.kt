/*
 * Exercises sync between two simulated devices of one tenant. Each RepoContext has its own fresh
 * database but the same base URL. Repositories save rows locally as unsynced, and SyncRepository
 * uploads them and downloads the other device's deltas. The unsynced count read from its flow
 * shows whether an upload went through or was held back. Tests that need no server point at a free
 * local port, so any request made there would fail.
 */
package snr.keikopos.shared.repository

import io.ktor.http.encodeURLPath
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.SupplierModel
import java.net.URI
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Sync through the server stand-in, which must run on 127.0.0.1 at the port in the system property
 * `keikopos.server.port` (default 8080). Each test uses its own tenant and data directories.
 */
class SyncTest {
    private val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
    private val tenant = "sync-${UUID.randomUUID()}@example.com"

    /**
     * Each call creates a new temporary directory and database, so two calls act as two devices.
     * rootUrl defaults to the server but can be swapped for a dead address.
     */
    private fun context(mode: OperationMode, rootUrl: String = root) = RepoContext(
        KeikoDatabase(Files.createTempDirectory("keikopos-test").resolve("keikopos.db").toFile()),
        baseUrl = "$rootUrl/${tenant.encodeURLPath()}", rootUrl = rootUrl, mode = mode
    )

    /**
     * Binding port 0 takes a free port, and use closes the socket at once, so nothing listens
     * there.
     */
    private fun unusedPortUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    private suspend fun RepoContext.saveCustomer(kode: String) =
        CustomerRepository(this).saveCustomer(CustomerModel(id = UUID.randomUUID().toString(), kode = kode, nama = "Pelanggan $kode"))

    /**
     * Takes the first value the flow emits as the unsynced row count.
     */
    private suspend fun RepoContext.unsynced() = SyncRepository(this).getUnsyncedCountFlow().first()

    @Test
    fun `a row saved on one device reaches another through upload and download`() = runBlocking {
        val a = context(OperationMode.LOCAL_LAN)
        val b = context(OperationMode.LOCAL_LAN)
        a.saveCustomer("C1")
        // A transfer of 2 units of B1 from TK to GD, saved as a head and one detail line.
        TransferStockRepository(a).saveTransaction(
            snr.keikopos.models.TransferStockHeadModel(id = "TS1", noTrx = "TS1", tanggal = "2026-01-02 10:00:00", lokasiAsal = "TK", lokasiTujuan = "GD"),
            listOf(snr.keikopos.models.TransferStockDetailModel(id = "TS1-1", noTrx = "TS1", noUrut = 1, kodeBarang = "B1", qty = 2.0))
        )

        assertTrue(a.unsynced() > 0)
        SyncRepository(a).uploadAllUnsynced()
        assertEquals(0, a.unsynced())

        SyncRepository(b).downloadAllDeltas()
        assertEquals(listOf("Pelanggan C1"), CustomerRepository(b).getCustomerList().map { it.nama })
        assertEquals(listOf("B1"), TransferStockRepository(b).getDetails("TS1").map { it.kodeBarang })
        val stock = b.db.query("SELECT lokasi, stok FROM stock WHERE kode = 'B1' ORDER BY lokasi") { it.getString(1) to it.getDouble(2) }
        // After download, b's B1 stock, sorted by lokasi, shows the 2 units arriving at GD and
        // leaving TK.
        assertEquals(listOf("GD" to 2.0, "TK" to -2.0), stock)
        // Downloaded rows do not count as unsynced on the receiving device.
        assertEquals(0, b.unsynced())
    }

    @Test
    fun `a master row deleted on one device is gone on another and stays gone`() = runBlocking {
        val a = context(OperationMode.LOCAL_LAN)
        val b = context(OperationMode.LOCAL_LAN)
        a.saveCustomer("C4")
        SupplierRepository(a).saveSupplier(SupplierModel("S4", "Sumber"))
        JenisRepository(a).saveJenis(JenisModel("J4", "Minuman"))
        BarangMultiPriceRepository(a).saveMultiPrice(BarangMultiPriceModel("B4-DUS", "DUS", "B4"))
        // Concatenates customer, supplier, jenis and multi-price keys in that order, which is the
        // order the assertions expect.
        suspend fun RepoContext.rows() = CustomerRepository(this).getCustomerList().map { it.kode } +
            SupplierRepository(this).getSupplierList().map { it.kode } + JenisRepository(this).getJenisList().map { it.kode } +
            BarangMultiPriceRepository(this).getBarangMultiPriceByKodeBarang("B4").map { it.id }
        SyncRepository(a).syncAll(); SyncRepository(b).syncAll()
        assertEquals(listOf("C4", "S4", "J4", "B4-DUS"), b.rows())

        CustomerRepository(a).deleteCustomer(CustomerRepository(a).getCustomerList().single().id)
        SupplierRepository(a).deleteSupplier("S4"); JenisRepository(a).deleteJenis("J4"); BarangMultiPriceRepository(a).deleteMultiPrice("B4-DUS")
        // a uploads the deletes, b downloads them, and a syncs again to show that what it pulls
        // back doesn't restore the rows.
        SyncRepository(a).syncAll(); SyncRepository(b).syncAll(); SyncRepository(a).syncAll()
        assertEquals(emptyList(), b.rows())
        assertEquals(emptyList(), a.rows())
    }

    @Test
    fun `nothing is sent in STAND_ALONE`() = runBlocking {
        // Pointed at a closed port: any request would fail.
        val a = context(OperationMode.STAND_ALONE, unusedPortUrl())
        a.saveCustomer("C2")
        // In STAND_ALONE both calls must return without throwing and leave the row unsynced.
        SyncRepository(a).syncAll()
        SyncRepository(a).uploadAllUnsynced()
        assertEquals(1, a.unsynced())
        // A master login gives an unsuccessful result instead of an exception.
        assertFalse(AuthRepository(a).loginMaster("x@example.com", "secret").success)
    }

    @Test
    fun `a failed upload keeps the rows unsynced`() = runBlocking {
        val a = context(OperationMode.LOCAL_LAN, unusedPortUrl())
        a.saveCustomer("C3")
        // In LOCAL_LAN a dead server makes the upload throw, and the row must keep its unsynced
        // mark.
        assertFailsWith<Exception> { SyncRepository(a).uploadAllUnsynced() }
        assertEquals(1, a.unsynced())
    }

    @Test
    fun `the web Daftar Piutang lists an uploaded credit sale with what its payment left`() = runBlocking {
        val a = context(OperationMode.LOCAL_LAN)
        JualRepository(a).saveSale(JualHeadModel(noTrx = "JK1", tanggal = "2026-01-02 10:00:00", customer = "C9", total = 50000.0, kredit = 50000.0), emptyList())
        // Pays 20000 of the 50000 credit on JK1, leaving 30000 open.
        PiutangRepository(a).savePayment(PiutangModel(noTrx = "PP1", tanggal = "2026-01-03 10:00:00", noJual = "JK1", customer = "C9", bayar = 20000.0))
        JualRepository(a).uploadUnsynced()
        PiutangRepository(a).uploadUnsynced()
        // The period lies after both dates, yet JK1 must be listed, because an open credit note
        // dated before the period still appears.
        val html = URI("${a.base}/api/WebReport/Customer/DaftarPiutang?Type=HTML&Dari=2026-02-01&Sampai=2026-02-01").toURL().readText()
        assertContains(html, "1 baris")
        assertContains(html, "<td>JK1</td>")
        assertContains(html, "<td>30000.0</td>")
    }
}
