/*
 * Fills a temporary database with one day of sales, purchases, payments and costs for user kasir1,
 * plus rows that must be left out. It then checks loadDashboardFigures and the repository lists
 * that the dashboard's menu items open. Sales and purchases go through the ReportRows helpers;
 * payments, costs, balances and stock are raw inserts. The rows meant to be excluded are J9, dated
 * 40 days back, and JX, made by kasir2.
 */
package snr.keikopos.feature.sections

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.ReportRows
import snr.keikopos.feature.laporan.ReportRows.Line
import snr.keikopos.models.piutang.PiutangRepository
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

/** The dashboard's figures for today after sales, purchases and payments, and the repository lists it opens. */
class DashboardFiguresTest {
    /**
     * A new temporary file per test instance, so every table starts empty.
     */
    private val db = KeikoDatabase(Files.createTempDirectory("keikopos-dash").resolve("keikopos.db").toFile())
    private val ctx = RepoContext(db, mode = OperationMode.STAND_ALONE)
    private val today = LocalDate.now()
    /**
     * Timestamp string shared by all of today's rows.
     */
    private val t = "$today 10:00:00"

    @Test
    fun `today's sales, profit, purchases, receivables and debts`() = runBlocking {
        // Kopi has stok_min 5 and stock 3, so it counts as low; Teh has stok_min 0 and stock 20.
        db.execute("INSERT INTO barang (kode, nama, stok_min) VALUES ('A', 'Kopi', 5), ('B', 'Teh', 0)")
        db.execute("INSERT INTO stock (kode, lokasi, stok) VALUES ('A', 'TK', 3), ('B', 'TK', 20)")
        // J1: 2 × 10000 = 20000 paid in cash, with HPP 2 × 7000 = 14000.
        ReportRows.sale("J1", t, listOf(Line("A", "Kopi", 2.0, 10000.0, 7000.0)), tunai = 20000.0, db = db)
        // J2: 5 × 10000 = 50000 non-cash, with HPP 35000.
        ReportRows.sale("J2", t, listOf(Line("A", "Kopi", 5.0, 10000.0, 7000.0)), nonTunai = 50000.0, db = db)
        // J3: 6 × 5000 = 30000 on credit to C1, with HPP 18000; the three sales total 100000 with
        // HPP 67000.
        ReportRows.sale("J3", t, listOf(Line("B", "Teh", 6.0, 5000.0, 3000.0)), kredit = 30000.0, customer = "C1", namaCustomer = "Bu Ani", db = db)
        // 40 days back always falls before the first of the current month, so J9 counts toward
        // neither today nor the month.
        ReportRows.sale("J9", "${today.minusDays(40)} 10:00:00", listOf(Line("B", "Teh", 1.0, 5000.0, 3000.0)), tunai = 5000.0, db = db)
        // JX is dated today but made by kasir2, so only the empty-user call picks it up.
        ReportRows.sale("JX", t, listOf(Line("B", "Teh", 1.0, 5000.0, 3000.0)), tunai = 5000.0, user = "kasir2", db = db)
        // B1 is 10 × 7000 = 70000 in cash and B2 is 10 × 3000 = 30000 on credit, so today's
        // purchases total 100000.
        ReportRows.purchase("B1", t, listOf(Line("A", "Kopi", 10.0, 0.0, 7000.0)), "S1", "Supplier Uji", tunai = 70000.0, db = db)
        ReportRows.purchase("B2", t, listOf(Line("B", "Teh", 10.0, 0.0, 3000.0)), "S1", "Supplier Uji", kredit = 30000.0, db = db)
        db.execute("INSERT INTO hutang_bayar (no_trx, tanggal, no_beli, supplier, nama_supplier, bayar, user_id) VALUES ('H1', ?, 'B0', 'S1', 'Supplier Uji', 10000, 'kasir1')", t)
        db.execute("INSERT INTO piutang_bayar (no_trx, tanggal, no_jual, customer, nama_customer, bayar, cara, user_id) VALUES ('P1', ?, 'J0', 'C1', 'Bu Ani', 5000, 'Tunai', 'kasir1')", t)
        db.execute("INSERT INTO biaya_operasional (no_trx, tanggal, nama_biaya, jumlah, user_id) VALUES ('BO1', ?, 'Listrik', 4000, 'kasir1')", t)
        // The expected totals are these saldo values, 25000 and 20000, not J3's or B2's credit
        // amounts of 30000.
        db.execute("INSERT INTO customer (kode, nama, saldo) VALUES ('C1', 'Bu Ani', 25000)")
        db.execute("INSERT INTO supplier (kode, nama, saldo) VALUES ('S1', 'Supplier Uji', 20000)")

        val f = loadDashboardFigures(db, "kasir1", today)
        assertEquals(100000.0, f.today.totalPenjualan)
        assertEquals(67000.0, f.today.totalHpp)
        assertEquals(4000.0, f.today.totalBiaya)
        // Profit: 100000 − 67000 HPP − 4000 cost = 29000.
        assertEquals(29000.0, f.labaHariIni)
        // kasir1's three sales of today; J9 and JX are excluded.
        assertEquals(listOf("J3", "J2", "J1"), f.todaySales.map { it.noTrx })
        assertEquals(100000.0, f.month.totalPenjualan)
        assertEquals(100000.0, f.pembelianHariIni)
        assertEquals(10000.0, f.bayarHutangHariIni)
        assertEquals(5000.0, f.penerimaanPiutangHariIni)
        assertEquals(25000.0, f.totalPiutang)
        assertEquals(20000.0, f.totalHutang)
        assertEquals(listOf("Kopi"), f.lowStock.map { it.name })
        // J3 is on credit, while J2 and J1 are paid.
        assertEquals(listOf("Kredit", "Lunas", "Lunas"), f.recentTransactions.map { it.status })
        // An empty user adds JX: 100000 + 5000 = 105000.
        assertEquals(105000.0, loadDashboardFigures(db, "", today).today.totalPenjualan)

        // The lists the dashboard's menu items open.
        assertEquals(listOf("J2"), JualRepository(ctx).getTodayNonTunaiSales("kasir1").getOrThrow().map { it.noTrx })
        assertEquals(listOf("J3"), JualRepository(ctx).getTodayKreditSales("kasir1").getOrThrow().map { it.noTrx })
        assertEquals(listOf("B1"), BeliRepository(ctx).getTodayBeliCash("kasir1").getOrThrow().map { it.noTrx })
        // H1 is the debt payment row, not the credit purchase B2.
        assertEquals(listOf("H1"), BeliRepository(ctx).getTodayHutang("kasir1").getOrThrow().map { it.noTrx })
        // For a credit sale, bayar holds the credit amount of 30000.
        assertEquals(listOf("J3" to 30000.0), PiutangRepository(db).getTodayCreditSales("kasir1").getOrThrow().map { it.noTrx to it.bayar })
        assertEquals(listOf("B2"), PiutangRepository(db).getTodayCreditBuys("kasir1").getOrThrow().map { it.noTrx })
        assertEquals(listOf(5000.0), PiutangRepository(db).getTodayPaymentsPiutang("kasir1").getOrThrow().map { it.bayar })
    }
}
