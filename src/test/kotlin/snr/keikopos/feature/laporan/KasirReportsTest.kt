/*
 * Tests the cashier reports against rows written straight into a temporary database: sales go in
 * through ReportRows, and cash, expense and log rows go in by SQL. The report builders take the
 * database and a date range directly. The two view models reach the data through the switcher and
 * take the cashier from a SessionManager kept in its own temporary directory.
 */
package snr.keikopos.feature.laporan

import kotlinx.coroutines.runBlocking
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.ReportRows.Line
import snr.keikopos.feature.laporan.diskoverride.loadDiskonOverride
import snr.keikopos.feature.laporan.hitung_kas.HitungKasViewModel
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.ppn.buildPpnReport
import snr.keikopos.feature.laporan.ppn.defaultPpnRate
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.rekap_kasir.buildRekapKasir
import snr.keikopos.feature.laporan.voidlog.loadVoidLog
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

/** Cashier recap, cash count, PPN and the void / discount override logs on a temporary database. */
class KasirReportsTest {
    /**
     * Every instance of the class creates a new temporary directory, so each database starts
     * empty.
     */
    private val db = KeikoDatabase(Files.createTempDirectory("keikopos-kasir").resolve("keikopos.db").toFile())
    private val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))
    /**
     * ISO yyyy-MM-dd, the same form the rows' tanggal strings begin with.
     */
    private val today = LocalDate.now().toString()

    /** Three sales today by kasir1: two in cash, one by card; and one by kasir2. */
    private fun daySales() {
        ReportRows.sale("J1", "$today 09:00:00", listOf(Line("A", "Kopi", 2.0, 10000.0, 7000.0)), tunai = 20000.0, db = db)
        ReportRows.sale("J2", "$today 10:00:00", listOf(Line("A", "Kopi", 5.0, 10000.0, 7000.0)), nonTunai = 50000.0, db = db)
        // The card sale is tagged with bank BCA, and the recap groups its non-cash takings by that
        // bank.
        db.execute("UPDATE jual_head SET bank = 'BCA' WHERE no_trx = 'J2'")
        ReportRows.sale("J3", "$today 11:00:00", listOf(Line("B", "Teh", 4.0, 5000.0, 3000.0)), tunai = 20000.0, db = db)
        // J4 belongs to kasir2, so only a recap across all cashiers counts it.
        ReportRows.sale("J4", "$today 12:00:00", listOf(Line("B", "Teh", 1.0, 5000.0, 3000.0)), tunai = 5000.0, user = "kasir2", db = db)
        // J0 lies on another day and must stay out of every figure for today.
        ReportRows.sale("J0", "2000-01-01 12:00:00", listOf(Line("B", "Teh", 1.0, 5000.0, 3000.0)), tunai = 5000.0, db = db)
        // The 15.000 cash out and the 5.000 expense, both by kasir1, lower the cash expected.
        db.execute("INSERT INTO kas (no_trx, tanggal, jenis, jumlah, user_id) VALUES ('K1', ?, 'KELUAR', 15000, 'kasir1')", "$today 13:00:00")
        db.execute("INSERT INTO biaya_operasional (no_trx, tanggal, nama_biaya, jumlah, user_id) VALUES ('BO1', ?, 'Parkir', 5000, 'kasir1')", "$today 13:30:00")
    }

    @Test
    fun `the cashier recap of a day totals the sales by payment type and the cash expected`() = runBlocking {
        daySales()
        val session = SessionManager(Files.createTempDirectory("keikopos-session").toFile()).apply { userId = "kasir1" }
        // The recap for the session's user today covers only J1, J2 and J3.
        val r = RekapKasirViewModel(session, switcher).currentRekap()
        assertEquals(3, r.jumlahTransaksi)
        // The total is 20.000 + 50.000 + 20.000 = 90.000.
        assertEquals(90000.0, r.totalPenjualan)
        assertEquals(40000.0, r.tunai)
        assertEquals(listOf("BCA" to 50000.0), r.nonTunaiPerBank)
        // Expected cash is 40.000 cash sales − 15.000 − 5.000 = 20.000.
        assertEquals(20000.0, r.kasSeharusnya)
        // An empty user id counts every cashier, which gives J1 to J4, with J0 still outside the
        // day.
        assertEquals(4, buildRekapKasir(db, today, "").jumlahTransaksi)
    }

    @Test
    fun `a cash count by denomination is compared with the recap`() = runBlocking {
        daySales()
        val session = SessionManager(Files.createTempDirectory("keikopos-session").toFile()).apply { userId = "kasir1" }
        val vm = HitungKasViewModel(session, switcher)
        // Loads the 20.000 expected for kasir1 today.
        vm.loadExpected(today)
        vm.onCountChange(vm.denominations.indexOfFirst { it.nominal == 10000.0 }, "1")
        // The input "4x" still counts as 4 notes, as the 19.000 total shows.
        vm.onCountChange(vm.denominations.indexOfFirst { it.nominal == 2000.0 }, "4x")
        vm.onCountChange(vm.denominations.indexOfFirst { it.nominal == 500.0 }, "2")
        // The counted total is 10.000 + 4 × 2.000 + 2 × 500 = 19.000.
        assertEquals(19000.0, vm.totalKas)
        assertEquals(20000.0, vm.kasSeharusnya)
        // selisih is counted minus expected: 19.000 − 20.000.
        assertEquals(-1000.0, vm.selisih)
        // One 1.000 note closes the gap.
        vm.onCountChange(vm.denominations.indexOfFirst { it.nominal == 1000.0 }, "1")
        assertEquals(0.0, vm.selisih)
    }

    @Test
    fun `PPN out and in for a month take the BKP lines net of their discounts`() {
        val month = "2031-05"
        ReportRows.sale("P1", "$month-03 10:00:00", listOf(Line("A", "Kopi", 2.0, 50000.0, 0.0, bkp = 1, disc = 10000.0), Line("B", "Teh", 1.0, 20000.0, 0.0)), db = db)
        ReportRows.sale("P2", "$month-20 10:00:00", listOf(Line("B", "Teh", 3.0, 20000.0, 0.0)), db = db)
        ReportRows.sale("P4", "$month-21 10:00:00", listOf(Line("A", "Kopi", 1.0, 50000.0, 0.0, bkp = 1)), db = db)
        // P4 carries its own ppn of 5.000, and the report keeps that figure instead of 11 % of
        // 50.000, which would be 5.500.
        db.execute("UPDATE jual_head SET ppn = 5000 WHERE no_trx = 'P4'")
        // P3 falls in the next month and is outside the range.
        ReportRows.sale("P3", "2031-06-01 10:00:00", listOf(Line("A", "Kopi", 1.0, 50000.0, 0.0, bkp = 1)), db = db)
        ReportRows.purchase("Q1", "$month-05 08:00:00", listOf(Line("A", "Kopi", 10.0, 0.0, 30000.0, bkp = 1), Line("B", "Teh", 5.0, 0.0, 4000.0)), "S1", "Supplier Uji", db = db)
        ReportRows.purchase("Q2", "$month-25 08:00:00", listOf(Line("A", "Kopi", 2.0, 0.0, 30000.0, bkp = 1, disc = 5000.0)), "S1", "Supplier Uji", db = db)

        val out = buildPpnReport(db, PpnReportType.KELUARAN, "$month-01", "$month-31", 11.0)
        // P2 has no BKP line and is left out. Teh in P1 is not BKP either, so only Kopi counts.
        assertEquals(listOf("P1", "P4"), out.rows.map { it.noTrx })
        // DPP is 2 × 50.000 − 10.000 = 90.000 for P1, plus 50.000 for P4.
        assertEquals(140000.0, out.totalDpp)
        // P1's PPN is 11 % of 90.000; P4 keeps its stored 5.000.
        assertEquals(listOf(9900.0, 5000.0), out.rows.map { it.ppn })

        val masukan = buildPpnReport(db, PpnReportType.MASUKAN, "$month-01", "$month-31", 11.0)
        // Q1 counts 10 × 30.000 on its BKP line only, and Q2 counts 2 × 30.000 − 5.000.
        assertEquals(listOf(300000.0, 55000.0), masukan.rows.map { it.dpp })
        // The total is 11 % of 355.000 = 39.050.
        assertEquals(39050.0, masukan.totalPpn, 0.001)
    }

    @Test
    fun `the PPN reports open at the rate the register charges for ppn_flag 1`() {
        // With ppn_flag set to "1", defaultPpnRate returns 11.
        AppSettingService().setItem("ppn_flag", "1")
        assertEquals(11.0, defaultPpnRate())
    }

    @Test
    fun `the void log and the discount override log list the rows the sale recorded`() {
        db.execute("INSERT INTO void_log (id, tanggal, void_type, no_trx, total, total_item, nama_customer, alasan, user_id, authorized_by) VALUES ('V1', ?, 'VOID', 'J9', 45000, 3, 'UMUM', 'Salah input', 'kasir1', 'spv')", "$today 14:00:00")
        db.execute("INSERT INTO void_log (id, tanggal, void_type, no_trx, total, total_item, user_id) VALUES ('V2', ?, 'DRAFT', 'D1', 12000, 1, 'kasir1')", "$today 15:00:00")
        // V0 lies on another day and is left out of the range.
        db.execute("INSERT INTO void_log (id, tanggal, void_type, no_trx, total) VALUES ('V0', '2000-01-01 15:00:00', 'VOID', 'J0', 1)")
        db.execute("INSERT INTO barang (kode, nama) VALUES ('A', 'Kopi')")
        db.execute("INSERT INTO discount_override_log (id, tanggal, no_trx, kode_barang, harga_awal, harga_baru, discount, user_id, authorized_by) VALUES ('O1', ?, 'J9', 'A', 10000, 8000, 0, 'kasir1', 'spv')", "$today 14:10:00")
        db.execute("INSERT INTO discount_override_log (id, tanggal, no_trx, kode_barang, harga_awal, harga_baru, discount, user_id, authorized_by) VALUES ('O2', ?, 'J9', 'B', 5000, 5000, 500, 'kasir1', 'spv')", "$today 14:20:00")

        val voids = loadVoidLog(db, today, today)
        // V2 was written with no alasan and is listed with an empty string.
        assertEquals(listOf("J9" to "Salah input", "D1" to ""), voids.map { it.noTrx to it.alasan })
        // The total is 45.000 + 12.000; V0's 1 is not included.
        assertEquals(57000.0, voids.sumOf { it.total })
        val overrides = loadDiskonOverride(db, today, today)
        // Item B has no barang row, so its name comes back empty.
        assertEquals(listOf("Kopi", ""), overrides.map { it.namaBarang })
        // Both values equal harga_awal − harga_baru + discount: 2.000 + 0 for Kopi and 0 + 500 for
        // B.
        assertEquals(listOf(2000.0, 500.0), overrides.map { it.potongan })
    }
}
