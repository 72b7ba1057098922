/*
 * Tests the local report exports and the report menu's filter dialog. The export tests write rows
 * into ReportRows.db with ids from ReportRows.uid on a random day in a far-future year, so totals
 * count only this test's rows. They call the generator functions directly, with a mutableStateOf
 * for each dialog field, then read the files back: CSV from getTempDir by report name, Excel
 * through POI and PDF text through PDFBox. The downloader stub records each path it is asked to
 * open instead of opening it. The menu tests render LaporanMenuContent for an admin holding every
 * right in a 1280×800 window and check what the dialog keeps between reports.
 */
package snr.keikopos.feature.sections

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.master.waitForText
import snr.keikopos.feature.laporan.ListReportFilter
import snr.keikopos.feature.laporan.ReportRows
import snr.keikopos.feature.laporan.ReportRows.Line
import snr.keikopos.feature.laporan.buildListReport
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.global.AppState
import snr.keikopos.models.HakAksesModel
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The local report exports on rows in a temporary database: the totals in the files they write; the report menu's filter dialog. */
@OptIn(ExperimentalTestApi::class)
class LaporanExportTest {
    /**
     * The same database the ReportRows helpers write to, so raw inserts here and the helpers' rows
     * are read together.
     */
    private val db = ReportRows.db
    /**
     * A random year from 2100 to 2899 makes it unlikely that rows from other runs fall on this
     * day.
     */
    private val day = "${(2100..2899).random()}-03-10"

    /** Records the files the exports open instead of opening them. */
    private val opened = mutableListOf<String>()
    /**
     * opened.last() is thus the file of the latest export that went through the downloader.
     */
    private val downloader = object : FileDownloader() {
        override fun openLocalFile(path: String) { opened += path }
    }

    /**
     * One state holder per dialog field, empty unless a value is given.
     */
    private fun s(v: String = "") = mutableStateOf(v)
    private fun pdfText(path: String) = Loader.loadPDF(File(path)).use { PDFTextStripper().getText(it) }
    /**
     * Every cell as text, so numeric cells come back as e.g. "100000.0".
     */
    private fun xlsxRows(path: String): List<List<String>> = XSSFWorkbook(File(path)).use { wb ->
        wb.getSheetAt(0).map { row -> row.map { it.toString() } }
    }

    /** Three sales on [day]: two in cash (one to customer C1 by kasir2), one non-cash; 100.000 in all. */
    private fun threeSales(): String {
        val p = ReportRows.uid("J")
        // Cash 2 × 10000 + 10000 = 30000; HPP 2 × 7000 + 6000 = 20000. The next two give non-cash
        // 50000 (HPP 35000) and cash 20000 (HPP 12000), in all 100000 sales and 67000 HPP.
        ReportRows.sale("$p-1", "$day 09:00:00", listOf(Line("A$p", "Barang A", 2.0, 10000.0, 7000.0, bkp = 1), Line("B$p", "Barang B", 1.0, 10000.0, 6000.0)), tunai = 30000.0)
        ReportRows.sale("$p-2", "$day 10:00:00", listOf(Line("A$p", "Barang A", 5.0, 10000.0, 7000.0, bkp = 1)), nonTunai = 50000.0)
        ReportRows.sale("$p-3", "$day 11:00:00", listOf(Line("B$p", "Barang B", 2.0, 10000.0, 6000.0)), tunai = 20000.0, customer = "C1", namaCustomer = "Pelanggan 1", user = "kasir2")
        return p
    }

    /**
     * Runs the summary report for the whole day by default; returns the CSV's text, or for Excel
     * and PDF the path the downloader was given.
     */
    private fun summary(level: SalesSummaryLevel, type: String, from: String = day, to: String = "$day 23:59:59"): String = runBlocking {
        val name = ReportRows.uid("sum")
        generateSalesReport(level, type, name, downloader, s(from), s(to), s(), s(), s(), s("Sales Sumaries"), s(), mutableStateOf(false))
        if (type == "CSV") File(getTempDir(), "$name.csv").readText() else opened.last()
    }

    private fun grouped(by: SalesGroupBy): List<String> = runBlocking {
        val name = ReportRows.uid("grp")
        // The grouping is passed both as the enum and, by its name, in one of the state holders.
        generateLaporanReport(by, "CSV", name, downloader, s(day), s("$day 23:59:59"), s(), s(), s(), s(), s(by.name), s(), mutableStateOf(false))
        File(getTempDir(), "$name.csv").readLines()
    }

    @Test
    fun `sales summary totals, with and without details, in CSV, Excel and PDF`() {
        threeSales()
        val csv = summary(SalesSummaryLevel.SUMMARY, "CSV")
        assertTrue(opened.last().endsWith(".csv"))
        // Profit 100000 − 67000 = 33000; cash 30000 + 20000 = 50000; average 100000 / 3 = 33333,
        // with dots as thousands separators.
        listOf("Total Transaksi,3", "Total Penjualan,100.000", "Total HPP,67.000", "Laba Kotor,33.000", "Penjualan Tunai,50.000", "Penjualan Kartu,50.000", "Rata-rata per Transaksi,33.333")
            .forEach { assertContains(csv, it) }
        // The plain summary has no detail header.
        assertTrue("No.Trx" !in csv)

        val detail = summary(SalesSummaryLevel.WITH_DETAIL, "CSV").lines()
        // With details there is one line per sale line: 2 + 1 + 1 = 4 lines containing ",Barang ".
        assertEquals(4, detail.count { it.contains(",Barang ") })
        assertContains(detail, "No.Trx,Tgl,Barang,Qty,Harga,Disc,Subtotal")
        assertContains(summary(SalesSummaryLevel.MORE_DETAIL, "CSV"), "No.Trx,Tgl,Barang,Qty,Harga,Disc,Subtotal,HPP,Laba")

        val bkp = summary(SalesSummaryLevel.BKP_NON_BKP, "CSV")
        // Only item A is BKP: 2 × 10000 + 5 × 10000 = 70000; item B gives 10000 + 20000 = 30000.
        assertContains(bkp, "Penjualan BKP,70.000")
        assertContains(bkp, "Penjualan Non-BKP,30.000")

        val xlsx = xlsxRows(summary(SalesSummaryLevel.SUMMARY, "EXCEL"))
        // Excel holds the raw number, not the formatted text.
        assertEquals("100000.0", xlsx.first { it.firstOrNull() == "Total Penjualan" }[1])
        val pdf = pdfText(summary(SalesSummaryLevel.SUMMARY, "PDF"))
        assertContains(pdf, "Penjualan Bersih")
        assertContains(pdf, "100.000")
    }

    @Test
    fun `an empty date range gives a summary of zero sales`() {
        // A day in another random year, with no sales at all.
        val empty = "${(2100..2899).random()}-12-31"
        assertContains(summary(SalesSummaryLevel.SUMMARY, "CSV", empty, "$empty 23:59:59"), "Total Transaksi,0")
    }

    @Test
    fun `sales grouped by item, payment, customer and user`() {
        threeSales()
        val byItem = grouped(SalesGroupBy.BARANG)
        // A: qty 2 + 5 = 7, profit 7 × (10000 − 7000) = 21000; B: qty 1 + 2 = 3, profit 3 × (10000
        // − 6000) = 12000.
        assertEquals(listOf("Barang A,7.0,70.000,21.000", "Barang B,3.0,30.000,12.000"), byItem.filter { it.startsWith("Barang ") })
        assertContains(byItem, "TOTAL,10.0,100.000,33.000")
        // Columns are cash, non-cash, total.
        assertEquals(listOf("TUNAI,50.000,0,50.000", "NON TUNAI,0,50.000,50.000"), grouped(SalesGroupBy.CARA_BAYAR).filter { "TUNAI," in it })
        assertEquals(listOf("Pelanggan 1,1,20.000"), grouped(SalesGroupBy.CUSTOMER).filter { it.startsWith("Pelanggan") })
        // The two sales given no user are counted under kasir1: 30000 + 50000 = 80000.
        assertEquals(listOf("kasir1,2,80.000", "kasir2,1,20.000"), grouped(SalesGroupBy.SALES_USERS).filter { it.startsWith("kasir") })
    }

    @Test
    fun `product list as PDF and Excel`() = runBlocking {
        val jenis = ReportRows.uid("JN")
        // The uid serves both as the category code and as the prefix of the product codes.
        db.execute("INSERT INTO barang (kode, nama, kode_jenis, satuan, hpp, harga) VALUES (?, 'Kopi Uji', ?, 'PCS', 9000, 12500)", "$jenis-1", jenis)
        db.execute("INSERT INTO barang (kode, nama, kode_jenis, satuan, hpp, harga) VALUES (?, 'Teh Uji', ?, 'PCS', 3000, 4000)", "$jenis-2", jenis)
        db.execute("INSERT INTO barang_multi_price (id, kode_barang, satuan, qty, harga, barcode) VALUES (?, ?, 'DUS', 12, 140000, '899')", "$jenis-mp", "$jenis-1")
        db.execute("INSERT INTO stock (kode, lokasi, stok) VALUES (?, 'TK', 7)", "$jenis-1")
        val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))

        // The first state holder is the category filter, so only this test's two products are
        // listed.
        generateLaporanProduk(switcher, "EXCEL", ReportRows.uid("produk"), downloader, s(jenis), s(), s(), s("Daftar Produk"), s(), mutableStateOf(false))
        val rows = xlsxRows(opened.last())
        // Code, name, category, unit, HPP, price, the stock of 7 at TK, and status.
        assertEquals(listOf("$jenis-1", "Kopi Uji", jenis, "PCS", "9000.0", "12500.0", "7.0", "Aktif"), rows.first { it.firstOrNull() == "$jenis-1" })
        assertEquals(2, rows.count { it.firstOrNull()?.startsWith(jenis) == true })
        // A multi-price row holds barcode, unit, qty and price.
        assertTrue(rows.any { it == listOf("899", "DUS", "12.0", "140000.0") })

        val csvName = ReportRows.uid("produk")
        generateLaporanProduk(switcher, "CSV", csvName, downloader, s(jenis), s(), s(), s("Daftar Produk"), s(), mutableStateOf(false))
        val csv = File(getTempDir(), "$csvName.csv").readLines()
        // The product CSV writes plain whole numbers, without the thousands dots the summary CSV
        // uses.
        assertContains(csv, "$jenis-1,Kopi Uji,$jenis,PCS,9000,12500,7,Aktif")
        // A multi-price line follows its product, with an empty first column and a "Multi Harga"
        // label.
        assertContains(csv, ",Multi Harga,899,DUS,12,140000,,")

        val viewerUrl = s()
        val showViewer = mutableStateOf(false)
        // TAMPILKAN writes a PDF, puts its path in viewerUrl and sets showViewer, rather than
        // going through the downloader.
        generateLaporanProduk(switcher, "TAMPILKAN", ReportRows.uid("produk"), downloader, s(jenis), s(), s(), s("Daftar Produk"), viewerUrl, showViewer)
        assertTrue(showViewer.value)
        val text = pdfText(viewerUrl.value)
        assertContains(text, "Kopi Uji")
        assertContains(text, "12.500")
        assertContains(text, "140.000")
    }

    @Test
    fun `one tabular report of each group, with its total`() = runBlocking {
        val t = ReportRows.uid("T")
        // 10 × 9000 = 90000 in cash and, below, 5 × 9000 = 45000 on credit, together 135000 for
        // this supplier.
        ReportRows.purchase("$t-B1", "$day 08:00:00", listOf(Line("K$t", "Kopi", 10.0, 0.0, 9000.0)), "S$t", "Supplier Uji", tunai = 90000.0)
        ReportRows.purchase("$t-B2", "$day 09:00:00", listOf(Line("K$t", "Kopi", 5.0, 0.0, 9000.0)), "S$t", "Supplier Uji", kredit = 45000.0)
        db.execute("INSERT INTO barang (kode, nama, kode_jenis, hpp, harga) VALUES (?, 'Kopi', ?, 9000, 12500)", "K$t", "J$t")
        db.execute("INSERT INTO stock (kode, lokasi, stok) VALUES (?, 'TK', 15)", "K$t")
        db.execute("INSERT INTO customer (kode, nama, saldo) VALUES (?, 'Bu Ani', 25000)", "C$t")
        db.execute("INSERT INTO supplier (kode, nama, saldo) VALUES (?, 'Supplier Uji', 45000)", "S$t")
        db.execute("INSERT INTO biaya_operasional (no_trx, tanggal, nama_biaya, jumlah) VALUES (?, ?, 'Listrik', 150000)", "$t-BO1", "$day 12:00:00")
        db.execute("INSERT INTO biaya_operasional (no_trx, tanggal, nama_biaya, jumlah) VALUES (?, ?, 'Air', 50000)", "$t-BO2", "$day 12:30:00")
        db.execute("INSERT INTO retur_jual_head (no_trx, tanggal, no_jual, nama_customer, total) VALUES (?, ?, 'J1', 'Bu Ani', 12500)", "$t-RJ", "$day 13:00:00")

        val period = ListReportFilter(dari = day, sampai = "$day 23:59:59")
        // footers.last() is the report's total, formatted with thousands dots.
        fun total(name: String, f: ListReportFilter) = buildListReport(db, name, f)!!.footers.last()
        assertEquals("135.000", total("By Supplier", period.copy(supplier = "S$t")))
        // Stock value at HPP: 15 × 9000 = 135000.
        assertEquals("135.000", total("Nilai Stock", period.copy(jenis = "J$t")))
        assertEquals("25.000", total("Daftar Piutang", period.copy(customer = "C$t")))
        assertEquals("45.000", total("Daftar Hutang", period.copy(supplier = "S$t")))
        assertEquals("45.000", total("Hutang Jatuh Tempo", period.copy(supplier = "S$t")))
        // Listrik 150000 + Air 50000.
        assertEquals("200.000", total("Biaya Operasional", period))
        assertEquals("12.500", total("Retur Jual", period))
        val perNota = buildListReport(db, "By Nota", period.copy(supplier = "S$t"))!!
        // One group per purchase, its title starting with the purchase number before " - ".
        assertEquals(listOf("$t-B1", "$t-B2"), perNota.groups.map { it.title.substringBefore(" - ") })
        assertEquals("135.000", perNota.footers.last())

        val name = ReportRows.uid("biaya")
        // Here the report name is the first state holder and the period follows later in the list.
        exportTabularReport("CSV", name, downloader, s("Biaya Operasional"), s(), s(), s(day), s("$day 23:59:59"), s(), s(), s(), s(), mutableStateOf(false))
        // The last CSV line is the total row, its amount in the fifth column.
        assertEquals("TOTAL,,,,200.000", File(getTempDir(), "$name.csv").readLines().last())
        exportTabularReport("EXCEL", ReportRows.uid("biaya"), downloader, s("Biaya Operasional"), s(), s(), s(day), s("$day 23:59:59"), s(), s(), s(), s(), mutableStateOf(false))
        assertEquals("200000.0", xlsxRows(opened.last()).last().last())
        exportTabularReport("PDF", ReportRows.uid("biaya"), downloader, s("Biaya Operasional"), s(), s(), s(day), s("$day 23:59:59"), s(), s(), s(), s(), mutableStateOf(false))
        assertContains(pdfText(opened.last()), "Listrik")
    }

    /** The report menu of an Admin (every right) in the program's own window size, 1280×800. */
    private fun menu(block: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(width = 1280, height = 800) {
        // A global flag, set before the content is composed.
        AppState.isWideScreen = true
        val session = SessionManager(Files.createTempDirectory("keikopos-laporan").toFile())
        // The rights are every key in HakAksesKeys, written as a JSON array of strings.
        session.currentHakAkses = HakAksesModel("00", "Admin", HakAksesKeys.allKeys.joinToString(",", "[", "]") { "\"$it\"" })
        val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))
        setContent { CompositionLocalProvider(LocalRepositorySwitcher provides switcher) { MaterialTheme { LaporanMenuContent(session, {}, {}) } } }
        block()
    }

    /**
     * Scrolls first, because entries may lie below the bottom of the 800-pixel window.
     */
    private fun ComposeUiTest.open(description: String) = onNodeWithText(description).performScrollTo().performClick()

    @Test
    fun `a report opens without the customer picked for the one before, its buttons in reach`() = menu {
        val nama = ReportRows.uid("Pelanggan ")
        db.execute("INSERT INTO customer (kode, nama) VALUES (?, ?)", ReportRows.uid("C"), nama)
        open("Rekap per customer")
        // Of the nodes with this text, the last is clicked to open the customer picker.
        onAllNodesWithText("Customer").onLast().performClick()
        waitForText(nama)
        onNodeWithText(nama).performClick()
        waitForText(nama)
        // Closes the dialog with the customer still picked; the next report must not show that
        // name.
        onNodeWithText("Batal").performClick()
        open("Rekap per kasir")
        // The button is on screen, within the window's height.
        onNodeWithText("Tampilkan").assertIsDisplayed()
        assertTrue(onAllNodesWithText(nama).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `a report opened after a last-month one runs on today, as its label says`() = menu {
        val today = java.time.LocalDate.now().toString()
        // The expected name carries today's date at both ends of the period; the old file is
        // deleted so its existence below proves this export wrote it.
        val csv = File(getTempDir(), "Group_By_Barang_${today}_${today}_23-59-59.csv").apply { delete() }
        open("Rekap per customer")
        // The first dropdown is the period; Bulan Lalu is picked and the dialog closed.
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.DropdownList)).onFirst().performClick()
        onNodeWithText("Bulan Lalu").performClick()
        onNodeWithText("Batal").performClick()
        open("Ringkasan per kode barang")
        // The next report shows Hari Ini again, and its CSV's name proves it ran on today's dates.
        onNodeWithText("Hari Ini").assertIsDisplayed()
        onNodeWithText("CSV").performClick()
        waitUntil(timeoutMillis = 5_000) { csv.exists() }
    }

    @Test
    fun `stock and stock value show the barang filter`() = menu {
        open("Lihat status stok per lokasi dan jenis")
        // Both stock reports show the Barang filter.
        onNodeWithText("Barang").assertIsDisplayed()
        onNodeWithText("Batal").performClick()
        open("Nilai stok berdasarkan HPP")
        onNodeWithText("Barang").assertIsDisplayed()
    }
}
