/*
 * Tests the purchase view model end to end: cart building, payment split, save, history with
 * supervisor authorisation, LAN upload, and the pure helpers for due dates, the calculator and
 * labels. Each test gets a fresh database seeded with two locations, supplier S1, one EDC bank,
 * three items, a BOX multi price for B2 and a supervisor user. The view model's coroutines are
 * dispatched into a queue that settle() drains on the test thread until the scope has no active
 * children. That is why every call that starts work is followed by settle() before its results are
 * asserted.
 */
package snr.keikopos.feature.transaksi.pembelian

import io.ktor.http.encodeURLPath
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.hardware.LabelItem
import snr.keikopos.models.BarangBarcodeItemModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Purchases through [PembelianViewModel] and the real switcher on a temporary database. The view
 * model's coroutines run on the test thread when [settle] drains them.
 */
class PembelianViewModelTest {
    @TempDir
    lateinit var dir: File

    /** Runs the view model's coroutines on the test thread, in [settle]; IO work comes back through it. */
    private val queue = LinkedBlockingQueue<Runnable>()
    /**
     * Every dispatched block is only queued; nothing runs until settle() takes it.
     */
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            queue.add(block)
        }
    }
    /**
     * Every database opened by a test, including both devices in the LAN test, so each connection
     * is closed afterwards.
     */
    private val databases = mutableListOf<KeikoDatabase>()

    @AfterEach
    fun close() = databases.forEach { it.connection.close() }

    private fun database(name: String = "keikopos.db") = KeikoDatabase(File(dir, name)).also { db ->
        databases += db
        // Stock starts at 5 for B1 only, so the other items begin at zero.
        db.execute("INSERT INTO lokasi (kode, id, nama) VALUES ('TK', 'L1', 'Toko'), ('GD', 'L2', 'Gudang')")
        db.execute("INSERT INTO supplier (kode, nama, saldo) VALUES ('S1', 'Supplier Satu', 0)")
        db.execute("INSERT INTO edc (no_account, bank) VALUES ('111102001', 'BCA')")
        db.execute(
            "INSERT INTO barang (kode, nama, satuan, hpp, harga, harga_grosir, harga_special) VALUES " +
                "('B1', 'Beras', 'PCS', 1000, 1500, 1400, 1300), ('B2', 'Gula', 'PCS', 2000, 2600, NULL, NULL), " +
                "('B3', 'Kopi', 'PCS', 500, 800, NULL, NULL)"
        )
        // One BOX is 12 PCS at 2500 each, with 30000 for the whole box.
        db.execute("INSERT INTO barang_multi_price (id, kode_barang, satuan, qty, harga, harga_gab) VALUES ('M2', 'B2', 'BOX', 12, 2500, 30000)")
        db.execute("INSERT INTO stock (kode, lokasi, stok) VALUES ('B1', 'TK', 5)")
        // The supervisor who authorises history actions in the tests below, with the password they
        // type.
        db.execute("INSERT INTO users (id, user_id, user_name, password, level) VALUES ('U9', 'spv', 'Supervisor', 'rahasia', 'admin')")
    }

    /**
     * A new session file per call, so sessions never share stored values. canEdit decides whether
     * the access list holds "Editing".
     */
    private fun session(canEdit: Boolean = true) = SessionManager(File(dir, "session-${UUID.randomUUID()}")).apply {
        lokasi = "TK"
        userId = "kasir"
        currentHakAkses = HakAksesModel("H1", "kasir", if (canEdit) "[\"Editing\"]" else "[]")
    }

    /**
     * Startup work is settled before the view model is returned, so tests begin from loaded state.
     */
    private fun viewModel(db: KeikoDatabase = database(), ctx: RepoContext = RepoContext(db, mode = OperationMode.STAND_ALONE), canEdit: Boolean = true) =
        PembelianViewModel(
            RepositorySwitcher(ctx), session(canEdit),
            CoroutineScope(SupervisorJob() + dispatcher)
        ).also { it.settle() }

    private fun PembelianViewModel.settle() {
        val job = scope.coroutineContext[Job]!!
        // Runs queued blocks while any child job of the scope is active. If nothing arrives for 10
        // seconds, the test fails with "view model stuck" instead of hanging.
        while (job.children.any { it.isActive }) queue.poll(10, TimeUnit.SECONDS)?.run() ?: error("view model stuck")
    }

    /**
     * The same path as entering a kode and pressing add, settling after the lookup and after the
     * add.
     */
    private fun PembelianViewModel.byCode(kode: String, qty: Double, discount: Double = 0.0) {
        onKodeInputChange(kode)
        checkBarang()
        settle()
        onQtyChange(qty)
        onDiscountChange(discount)
        addItem()
        settle()
    }

    /** Cart of the first job: B1 2 PCS less 500, B2 1 BOX (12 PCS), B3 4 PCS; 28000 less 500. */
    private fun PembelianViewModel.buyThree() {
        // Line values: B1 2 × 1000 − 500 = 1500; B2 1 BOX = 12 PCS × 2000 = 24000; B3 4 × 500 =
        // 2000. The subtotal is 28000 and the total 27500.
        onSupplierSelected(SupplierModel("S1", "Supplier Satu"))
        byCode("B1", 2.0, 500.0)
        // B2 is chosen by search rather than by kode, so the BOX unit can be set before adding.
        onBarangSelected(v_BarangModel(kode = "B2"))
        settle()
        onSatuanChange("BOX")
        onQtyChange(1.0)
        addItem()
        byCode("B3", 4.0)
    }

    private fun PembelianViewModel.save() {
        saveTransaction()
        settle()
    }

    private fun KeikoDatabase.stock(kode: String, lokasi: String = "TK") =
        query("SELECT stok FROM stock WHERE kode = ? AND lokasi = ?", kode, lokasi) { it.getDouble(1) }.firstOrNull() ?: 0.0

    /**
     * The seven columns in order: total, tunai, non_tunai, bank, kredit, jatuh_tempo, is_deleted.
     */
    private fun KeikoDatabase.head(noTrx: String) = query(
        "SELECT total, tunai, non_tunai, bank, kredit, jatuh_tempo, is_deleted FROM beli_head WHERE no_trx = ?", noTrx
    ) { rs -> (1..7).map { rs.getObject(it) } }.single()

    private fun KeikoDatabase.saldo() = query("SELECT saldo FROM supplier WHERE kode = 'S1'") { it.getDouble(1) }.single()

    @Test
    fun `three items bought by code and by search, in cash, raise the stock and empty the form`() {
        val db = database()
        val vm = viewModel(db)
        vm.buyThree()
        // 27500 less the final discount of 1000 gives 26500, paid fully in cash.
        vm.onDiscAkhirChange(1000.0)
        vm.onTunaiChange(26500.0)
        assertEquals(listOf(2.0, 12.0, 4.0), vm.state.cartItems.map { it.qty })
        assertEquals(listOf(1000.0, 2000.0, 500.0), vm.state.cartItems.map { it.hpp })
        assertEquals(26500.0, vm.state.totalBayar)
        val noTrx = vm.state.beliHead.noTrx

        vm.save()

        // Fully paid in cash, so non_tunai and kredit are 0 and bank and jatuh_tempo stay null.
        assertEquals(listOf(26500.0, 26500.0, 0.0, null, 0.0, null, 0), db.head(noTrx))
        assertEquals(listOf("B1" to 1, "B2" to 2, "B3" to 3), db.query("SELECT kode_barang, no_urut FROM beli_detail WHERE no_trx = ? ORDER BY no_urut", noTrx) { it.getString(1) to it.getInt(2) })
        // Stock at TK rises by base units: B1 5 + 2, B2 0 + 12 from one BOX, B3 0 + 4.
        assertEquals(listOf(7.0, 12.0, 4.0), listOf(db.stock("B1"), db.stock("B2"), db.stock("B3")))
        assertTrue(vm.state.cartItems.isEmpty())
        // After a save the form gets a new transaction number and no supplier.
        assertTrue(vm.state.beliHead.noTrx != noTrx && vm.state.beliHead.supplier == null)
        assertTrue(vm.state.showBarcodeAfterSave)
        assertEquals(3, vm.state.lastSavedItems.size)
        assertEquals("Transaksi $noTrx berhasil disimpan", vm.state.toastMessage)
    }

    @Test
    fun `a non-cash payment needs a bank and a credit part becomes supplier debt due after the given days`() {
        val db = database()
        val vm = viewModel(db)
        assertEquals(listOf("BCA"), vm.availableBanks)
        vm.buyThree()
        vm.onTunaiChange(7500.0)
        // The card part takes what cash leaves: 27500 − 7500 = 20000.
        vm.toggleCardPayment(true)
        assertEquals(20000.0, vm.state.beliHead.nonTunai)
        vm.save()
        assertEquals("Pilih bank untuk pembayaran non-tunai", vm.state.toastMessage)
        vm.onBankChange("BCA")
        val nonCash = vm.state.beliHead.noTrx
        vm.save()
        assertEquals(listOf(27500.0, 7500.0, 20000.0, "BCA", 0.0, null, 0), db.head(nonCash))

        // The second cart is paid 10000 in cash with no card, so 17500 becomes kredit. That amount
        // is added to S1's saldo, and the due date lies 30 days after the purchase date.
        vm.buyThree()
        vm.onTunaiChange(10000.0)
        vm.onJatuhTempoDaysChange(30)
        val credit = vm.state.beliHead.noTrx
        val tanggal = vm.state.beliHead.tanggal!!
        vm.save()
        assertEquals(listOf(27500.0, 10000.0, 0.0, null, 17500.0, LocalDate.parse(tanggal.take(10)).plusDays(30).toString(), 0), db.head(credit))
        assertEquals(17500.0, db.saldo())
    }

    @Test
    fun `selling and unit prices change on save only where the price dialog was confirmed, HPP always`() {
        val db = database()
        val vm = viewModel(db)
        vm.onSupplierSelected(SupplierModel("S1", "Supplier Satu"))
        vm.onKodeInputChange("B1")
        vm.checkBarang()
        vm.settle()
        // Raising HPP from 1000 to 1200 opens the price dialog. The suggested selling price keeps
        // the 500 margin: 1500 + 200 = 1700.
        vm.onHPPChange(1200.0)
        vm.addItem()
        assertTrue(vm.state.showPriceUpdateModal)
        assertEquals(1700.0, vm.state.newHargaJual)
        // The confirmed prices are 1750 for harga and 1650 for grosir, plus a new PAK multi price.
        // The null special leaves harga_special at 1300 in the check below.
        vm.executeUpdateBarang(1750.0, listOf(BarangMultiPriceModel("M1", "PAK", "B1", 10.0, 1600.0, 16000.0)), 1650.0, null)
        vm.settle()
        assertFalse(vm.state.showPriceUpdateModal)
        vm.onKodeInputChange("B3")
        vm.checkBarang()
        vm.settle()
        vm.onHPPChange(600.0)
        vm.addItem()
        // B3 is added with a new HPP but without new selling prices.
        vm.addWithoutUpdate()
        assertEquals(2, vm.state.cartItems.size)
        // Nothing is written to barang before the purchase is saved.
        assertEquals(db.query("SELECT harga FROM barang WHERE kode = 'B1'") { it.getDouble(1) }, listOf(1500.0))

        vm.onTunaiChange(vm.state.totalBayar)
        vm.save()

        val barang = db.query("SELECT kode, hpp, harga, harga_grosir, harga_special FROM barang WHERE kode IN ('B1', 'B3') ORDER BY kode") { rs ->
            listOf(rs.getString(1), rs.getDouble(2), rs.getDouble(3), rs.getObject(4), rs.getObject(5))
        }
        // B1 takes the confirmed prices; B3 keeps its selling price but its HPP becomes 600.
        assertEquals(listOf(listOf("B1", 1200.0, 1750.0, 1650.0, 1300.0), listOf("B3", 600.0, 800.0, null, null)), barang)
        assertEquals(listOf(1600.0 to 16000.0), db.query("SELECT harga, harga_gab FROM barang_multi_price WHERE id = 'M1'") { it.getDouble(1) to it.getDouble(2) })
    }

    @Test
    fun `saving without supplier or items shows why`() {
        val vm = viewModel()
        vm.save()
        assertEquals("Pilih supplier terlebih dahulu", vm.state.toastMessage)
        vm.onSupplierSelected(SupplierModel("S1", "Supplier Satu"))
        vm.save()
        assertEquals("Belum ada barang yang ditambahkan", vm.state.toastMessage)
        vm.onKodeInputChange("XX")
        vm.checkBarang()
        vm.settle()
        assertEquals("Barang tidak ditemukan", vm.state.toastMessage)
        assertTrue(vm.state.showAddBarangModal)
        assertEquals("XX", vm.state.pendingAddBarangKode)
    }

    @Test
    fun `history opens, edits, deletes and restores a purchase with its stock and debt`() {
        val db = database()
        // Without the Editing right, every history action below asks for supervisor authorisation.
        val vm = viewModel(db, canEdit = false)
        vm.buyThree()
        vm.onTunaiChange(7500.0)
        val noTrx = vm.state.beliHead.noTrx
        vm.save()
        // 27500 − 7500 cash leaves 20000 owed to S1.
        assertEquals(20000.0, db.saldo())

        vm.toggleView()
        vm.settle()
        val item = vm.state.historyResult!!.items.single()
        assertEquals(listOf(27500.0, 7500.0, 20000.0), listOf(vm.state.totalSum, vm.state.bayarSum, vm.state.sisaSum))
        vm.openDetail(item)
        vm.settle()
        assertEquals(3, vm.state.historyDetails[noTrx]?.size)

        // Without the Editing right a supervisor authorises.
        vm.editHistory(item)
        assertTrue(vm.state.authState.isShowAuthPopup)
        vm.onAuthUserSelected(UserEntity("U9", "spv", "Supervisor", "rahasia"))
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authErrorMessage)
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        vm.settle()
        assertFalse(vm.state.showList)
        assertEquals(noTrx, vm.state.beliHead.noTrx)
        // Removes B3, leaving 1500 + 24000 = 25500, which is paid fully. The stock of B3 goes back
        // to 0 and the debt to 0.
        vm.removeCartItem(2)
        vm.onTunaiChange(vm.state.totalBayar)
        vm.save()
        assertEquals(listOf(7.0, 12.0, 0.0), listOf(db.stock("B1"), db.stock("B2"), db.stock("B3")))
        assertEquals(0.0, db.saldo())

        vm.deleteHistory(item)
        vm.onAuthUserSelected(UserEntity("U9", "spv", "Supervisor", "rahasia"))
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        vm.settle()
        assertEquals("Transaksi berhasil dihapus", vm.state.toastMessage)
        // The delete is soft: is_deleted becomes 1, and B1 and B2 lose the stock the purchase
        // added.
        assertEquals(1, db.head(noTrx)[6])
        assertEquals(listOf(5.0, 0.0), listOf(db.stock("B1"), db.stock("B2")))
        assertTrue(vm.state.historyResult!!.items.single().isDeleted)
        // Deleted purchases are left out of the history totals.
        assertEquals(0.0, vm.state.totalSum)

        vm.undeleteHistory(item)
        vm.onAuthUserSelected(UserEntity("U9", "spv", "Supervisor", "rahasia"))
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        vm.settle()
        assertEquals("Transaksi berhasil dipulihkan", vm.state.toastMessage)
        // Restoring re-applies the purchase's stock.
        assertEquals(listOf(7.0, 12.0), listOf(db.stock("B1"), db.stock("B2")))
    }

    @Test
    fun `in LOCAL_LAN a saved purchase is uploaded and reaches another device`() {
        // Needs a server listening locally, on the port from the system property or 8080.
        val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
        // A random, URL-encoded path segment keeps each run's data apart on the shared server.
        val base = "$root/${"beli-${UUID.randomUUID()}@example.com".encodeURLPath()}"
        val a = database("a.db")
        val vm = viewModel(a, RepoContext(a, baseUrl = base, rootUrl = root, mode = OperationMode.LOCAL_LAN))
        vm.buyThree()
        vm.onTunaiChange(27500.0)
        val noTrx = vm.state.beliHead.noTrx
        vm.save()
        // After an online save nothing in head, detail or stock is left marked unsynced.
        assertEquals(0, a.query("SELECT COUNT(*) FROM beli_head WHERE is_synced = 0") { it.getInt(1) }.single())
        assertEquals(0, a.query("SELECT COUNT(*) FROM beli_detail WHERE is_synced = 0") { it.getInt(1) }.single())
        assertEquals(0, a.query("SELECT COUNT(*) FROM stock WHERE is_synced = 0") { it.getInt(1) }.single())

        val b = database("b.db")
        val other = viewModel(b, RepoContext(b, baseUrl = base, rootUrl = root, mode = OperationMode.LOCAL_LAN))
        // The filter "Semua" is set so the sync does not depend on the purchase date.
        other.state = other.state.copy(historyDateFilter = "Semua")
        other.syncHistory()
        other.settle()
        assertEquals(listOf(noTrx), other.state.historyResult!!.items.map { it.noTrx })
        // The second device receives the purchase and its stock of 12 PCS for B2.
        assertEquals(12.0, b.stock("B2"))
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    @Test
    fun `totals subtract line and final discounts and add PPN on taxable lines`() {
        val vm = viewModel()
        vm.buyThree()
        // Only B1's line is taxable, at a rate of 11.
        vm.state = vm.state.copy(
            cartItems = vm.state.cartItems.mapIndexed { i, d -> if (i == 0) d.copy(bkp = 1) else d },
            ppnRate = 11.0
        )
        vm.onDiscAkhirChange(1000.0)
        vm.onTunaiChange(20000.0)
        with(vm.state) {
            assertEquals(28000.0, subtotalAll)
            // discountAll counts line discounts only; grandTotal also subtracts the final
            // discount: 28000 − 500 − 1000 = 26500.
            assertEquals(500.0, discountAll)
            assertEquals(26500.0, grandTotal)
            assertEquals(165.0, ppnAmount, 1e-9)
            assertEquals(26665.0, totalBayar, 1e-9)
            assertEquals(6665.0, sisa, 1e-9)
        }
    }

    @Test
    fun `units convert to base units and the same item in the same unit makes one line`() {
        val vm = viewModel()
        vm.onBarangSelected(v_BarangModel(kode = "B2"))
        vm.settle()
        vm.onSatuanChange("BOX")
        // Picking BOX sets the conversion to 12 and the unit cost to 12 × 2000.
        assertEquals(24000.0 to 12.0, vm.state.inputHPP to vm.state.konversi)
        vm.onQtyChange(2.0)
        vm.addItem()
        vm.onBarangSelected(v_BarangModel(kode = "B2"))
        vm.settle()
        vm.onSatuanChange("BOX")
        vm.addItem()
        vm.byCode("B2", 3.0)
        // Two BOX plus one BOX merge into one BOX line of 36 base units. The PCS line stays
        // separate.
        assertEquals(listOf(36.0 to "BOX", 3.0 to "PCS"), vm.state.cartItems.map { it.qty to it.satuan2 })
        assertEquals(listOf(2000.0, 2000.0), vm.state.cartItems.map { it.hpp })

        // Editing a line re-reads its unit: 1 BOX at 30000 is 12 PCS at 2500.
        vm.openEditItem(1)
        vm.settle()
        vm.onEditSatuanChange("BOX")
        assertEquals("24000", vm.state.editHPPInput)
        vm.onEditQtyChange("1")
        vm.onEditHPPChange("30000")
        vm.saveEditItem()
        vm.settle()
        // The edited line is stored in base units: 30000 / 12 = 2500. The HPP rise of 500 suggests
        // 2600 + 500 = 3100.
        assertEquals(12.0 to 2500.0, vm.state.cartItems[1].qty to vm.state.cartItems[1].hpp)
        assertTrue(vm.state.showPriceUpdateModal)
        assertEquals(3100.0, vm.state.newHargaJual)

        // Back to the base unit, which has no multi price, the line converts at 1 again.
        vm.openEditItem(1)
        vm.settle()
        vm.onEditSatuanChange("PCS")
        vm.onEditQtyChange("5")
        vm.saveEditItem()
        vm.settle()
        assertEquals(5.0 to 2500.0, vm.state.cartItems[1].qty to vm.state.cartItems[1].hpp)
    }

    @Test
    fun `a new cost suggests selling prices that keep the item's margins`() {
        val vm = viewModel()
        vm.byCode("B1", 2.0)
        // An unchanged HPP adds the item without the price dialog.
        assertFalse(vm.state.showPriceUpdateModal)
        vm.onKodeInputChange("B1")
        vm.checkBarang()
        vm.settle()
        vm.onHPPChange(1200.0)
        vm.addItem()
        // Each price keeps its margin over the new HPP of 1200: 1700, 1600 and 1500.
        assertEquals(Triple(1700.0, 1600.0, 1500.0), Triple(vm.state.newHargaJual, vm.state.newHargaGrosir, vm.state.newHargaSpecial))
        // Closing the dialog adds without new prices; the same item in the same unit joins its line.
        vm.closePriceUpdateModal()
        // The closed dialog's item joins the existing line at HPP 1000, giving 2 + 1 = 3.
        assertEquals(listOf(1000.0 to 3.0), vm.state.cartItems.map { it.hpp to it.qty })
        assertNull(vm.state.selectedBarang)
    }

    @Test
    fun `the due date lies the given days after the purchase date`() {
        // The time part is ignored, and the month end is crossed by adding days. A null purchase
        // date gives 0 days.
        assertEquals("2026-03-02", dueDate("2026-01-31 10:15:00", 30))
        assertEquals("2026-01-31", dueDate("2026-01-31", 0))
        assertEquals(30, dueDays("2026-01-31 10:15:00", "2026-03-02"))
        assertEquals(0, dueDays(null, "2026-03-02"))
    }

    @Test
    fun `the popup calculator reads the app's numbers and keeps operator precedence`() {
        // "x" and "*" both multiply and "." groups thousands: 2 × 1000 + 12 × 2000 − 500 = 25500.
        assertEquals(25500.0, evaluateCalculatorExpression("2 x 1.000 + 12 * 2.000 - 500"))
        // "," is the decimal mark and ":" divides.
        assertEquals(1.5, evaluateCalculatorExpression("(1,5 + 1,5) : 2"))
        assertEquals(-4.0, evaluateCalculatorExpression("-(1+1)*2"))
        // Blank input gives 0, while division by zero or an unclosed bracket gives null.
        assertEquals(0.0, evaluateCalculatorExpression(" "))
        assertNull(evaluateCalculatorExpression("1/0"))
        assertNull(evaluateCalculatorExpression("2*(3+"))
    }

    @Test
    fun `barcode labels carry name, kode and the selling price only when asked`() {
        val items = listOf(BarangBarcodeItemModel(BarangModel("B1")), BarangBarcodeItemModel(BarangModel("B9", "Teh")))
        val current = mapOf("B1" to BarangModel("B1", "Beras", harga = 1500.0))
        assertEquals(
            listOf(LabelItem("Beras", "B1", "Rp1500", true), LabelItem("Teh", "B9", "", false)),
            labelItems(true, items, current)
        )
        assertEquals(listOf("", ""), labelItems(false, items, current).map { it.harga })
    }
}
