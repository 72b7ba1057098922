/*
 * Exercises PenjualanViewModel end to end over a real RepositorySwitcher and a fresh database
 * filled by setUp(). Tests call it the way the register screen would. They then wait with idle()
 * until every coroutine it launched has finished, and only after that read its state and the
 * tables it wrote. sellByCode enters a code and then a quantity, and pay enters cash and saves the
 * sale as finished. The two LOCAL_LAN tests need a server listening at root.
 */
package snr.keikopos.feature.transaksi.penjualan

import io.ktor.http.encodeURLPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.hardware.buildReceiptText
import snr.keikopos.models.HakAksesModel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The register's jobs through [PenjualanViewModel] and the real switcher on a temporary data
 * directory. Items: B1 "Teh Botol" 5.000 (BKP), B2 "Gula 1kg" 15.000 with unit PAK of 6 for 85.000
 * (barcode 899002), B3 "Roti Tawar" 12.000, B4 "TV 32 inch" 2.500.000; 100 of each at TK. Users:
 * kasir (no Editing) signed in, spv (Editing, password 4321).
 */
class PenjualanViewModelTest {
    @TempDir
    lateinit var dir: File

    private lateinit var db: KeikoDatabase
    private lateinit var session: SessionManager
    private lateinit var receipts: ReceiptService
    /**
     * Parent of every coroutine the view model launches, and idle() watches its children. Being a
     * SupervisorJob, it keeps one failing child from cancelling the others.
     */
    private val job = SupervisorJob()
    /**
     * All of the view model's coroutines run on this single thread, never in parallel with one
     * another.
     */
    private val scope = CoroutineScope(job + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    @BeforeTest
    fun setUp() {
        db = KeikoDatabase(File(dir, "keikopos.db"))
        session = SessionManager(dir).apply {
            // The signed-in level lacks Editing, and the supervisor test depends on that.
            userId = "kasir"; userName = "kasir"; lokasi = "TK"; autoQty = false; manualPrice = false
            currentHakAkses = HakAksesModel("L-KASIR", "Kasir", "[\"Penjualan\"]")
        }
        receipts = ReceiptService(session, AppSettingService(dir), PrinterManager())
        fun barang(kode: String, nama: String, harga: Double, bkp: Int = 0) {
            // Cost is set at 80% of the price, and each item starts with 100 in stock at TK. Stock
            // checks below count down from 100.
            db.execute("INSERT INTO barang (kode, nama, satuan, hpp, harga, bkp) VALUES (?, ?, 'PCS', ?, ?, ?)", kode, nama, harga * 0.8, harga, bkp)
            db.execute("INSERT INTO stock (kode, lokasi, stok) VALUES (?, 'TK', 100)", kode)
        }
        barang("B1", "Teh Botol", 5_000.0, bkp = 1)
        barang("B2", "Gula 1kg", 15_000.0)
        barang("B3", "Roti Tawar", 12_000.0)
        barang("B4", "TV 32 inch", 2_500_000.0)
        // Selling one PAK takes 6 pieces of B2 from stock, which is why 94 are left after one PAK
        // is sold.
        db.execute("INSERT INTO barang_multi_price (id, kode_barang, satuan, qty, harga, harga_gab, barcode) VALUES ('M1', 'B2', 'PAK', 6, 0, 85000, '899002')")
        db.execute("INSERT INTO customer (kode, nama, saldo) VALUES ('C1', 'Bu Ani', 0)")
        db.execute("INSERT INTO hak_akses (id, level, akses) VALUES ('L-SPV', 'Supervisor', '[\"Penjualan\",\"Editing\"]'), ('L-KASIR', 'Kasir', '[\"Penjualan\"]')")
        // The spv password 4321 is also accepted as the supervisor PIN in the override test.
        db.execute("INSERT INTO users (id, user_id, user_name, password, level) VALUES ('U1', 'spv', 'spv', '4321', 'Supervisor'), ('U2', 'kasir', 'kasir', '1111', 'Kasir')")
    }

    /**
     * Defaults to STAND_ALONE on the test database. The trailing idle() lets the loads started at
     * construction finish before a test acts.
     */
    private fun viewModel(ctx: RepoContext = RepoContext(db, mode = OperationMode.STAND_ALONE)) =
        PenjualanViewModel(RepositorySwitcher(ctx), session, receipts, scope, AppSettingService(dir)).also { it.idle() }

    /** Waits until every coroutine the view model started has finished. */
    private fun PenjualanViewModel.idle() = runBlocking {
        // Loops because a finishing coroutine may have launched new ones. Each pass joins those
        // active at that moment, until none remain.
        while (true) {
            val running = job.children.filter { it.isActive }.toList()
            if (running.isEmpty()) break
            running.forEach { it.join() }
        }
    }

    private fun PenjualanViewModel.sellByCode(kode: String, qty: String = "1") {
        // The code picks the item first, then the quantity adds it. idle() after each step lets
        // its lookup finish.
        onKodeInputChange(kode); addFromKodeInput(); idle()
        onQtyInputChange(qty); addItemToCart(); idle()
    }

    private fun stock(kode: String) = db.query("SELECT stok FROM stock WHERE kode = ? AND lokasi = 'TK'", kode) { it.getDouble(1) }.single()

    private fun PenjualanViewModel.pay(cash: String, autoPrint: Boolean = false) {
        // isUnfinished = false is the finishing save, unlike the pending save. Amounts are typed
        // with a dot as thousands separator.
        onCashInputChange(cash); savePendingTransaction(isUnfinished = false, autoPrint = autoPrint); idle()
    }

    @Test
    fun `three items by code, barcode and search, a quantity and a discount changed, one removed`() {
        val vm = viewModel()
        vm.sellByCode("B1", "2")
        vm.processBarcodeScan("899002"); vm.idle()
        // A separate switcher on the same database runs a SQL LIKE search. This yields the model
        // that the search modal would hand to the view model.
        val found = runBlocking { RepositorySwitcher(RepoContext(db)).barangRepository.getBarangItemsForAutocomplete(10, 0, "%Roti%") }.single()
        vm.onBarangSelectedFromModal(found); vm.idle()
        vm.addItemToCart(); vm.idle()
        // New lines go on top, so the cart is in reverse order of adding. The barcode brings B2 in
        // its PAK unit.
        assertEquals(listOf("B3" to "PCS", "B2" to "PAK", "B1" to "PCS"), vm.state.cartItems.map { it.kodeBarang to it.satuan })
        // The PAK line takes its combined price of 85.000, not 6 × 15.000.
        assertEquals(85_000.0, vm.state.cartItems[1].SubTotal)

        val teh = vm.state.cartItems.indexOfFirst { it.kodeBarang == "B1" }
        vm.openEditItem(teh); vm.idle()
        vm.onEditQtyChange("3"); vm.onEditDiscountChange("1.000"); vm.saveEditItem(); vm.idle()
        assertEquals(3.0 to 1_000.0, vm.state.cartItems[teh].let { it.qty to it.SubDiscount })

        // Removing a line only opens a void confirmation. Without a reason of at least three
        // characters the void is refused and the line stays.
        vm.removeCartItem(0)
        vm.confirmVoid()
        assertEquals("Isi alasan pembatalan (min 3 karakter)", vm.state.alertMessage)
        vm.onVoidReasonChange("salah ambil"); vm.confirmVoid(); vm.idle()
        assertEquals(listOf("B2", "B1"), vm.state.cartItems.map { it.kodeBarang })
        assertEquals(listOf("ITEM" to 12_000.0), db.query("SELECT void_type, total FROM void_log") { it.getString(1) to it.getDouble(2) })
        // B2 at 85.000, plus B1 at 3 × 5.000 = 15.000 less its 1.000 discount. B3 is already gone.
        assertEquals(85_000.0 + 15_000.0 - 1_000.0, vm.state.grandTotal)
    }

    @Test
    fun `cash with change, printed, and the stock falls by what was sold at its location`() {
        val vm = viewModel()
        vm.sellByCode("B1", "2")
        vm.processBarcodeScan("899002"); vm.idle()
        val noTrx = vm.state.noTrx
        // 2 × 5.000 + 85.000 for one PAK = 95.000 due, against 100.000 cash.
        vm.pay("100.000", autoPrint = true)
        assertTrue(vm.state.showChangeModal)
        assertEquals(100_000.0 - 95_000.0, vm.state.lastChange)
        // A finished sale clears the cart and starts a new transaction number.
        assertTrue(vm.state.cartItems.isEmpty() && vm.state.noTrx != noTrx)
        assertEquals(98.0, stock("B1"))
        assertEquals(94.0, stock("B2"))
        // The cash stored is the sale total, not the 100.000 handed over.
        assertEquals(listOf(95_000.0 to 95_000.0), db.query("SELECT total, tunai FROM jual_head WHERE no_trx = ?", noTrx) { it.getDouble(1) to it.getDouble(2) })
        val text = buildReceiptText(assertNotNull(vm.lastReceipt), receipts.layoutFor(vm.lastReceipt!!))
        // The receipt text comes from the last receipt the view model kept after the auto-print.
        assertTrue("Teh Botol" in text && "Kembali" in text && "5.000" in text, text)
    }

    @Test
    fun `part paid by card`() {
        val vm = viewModel()
        vm.sellByCode("B3", "5")
        vm.pay("20.000")
        // 5 × 12.000 = 60.000, so 20.000 cash leaves 40.000 unpaid and brings up the underpaid
        // prompt.
        assertTrue(vm.state.showUnderpaidConfirmation)
        vm.handleUnderpaidYes()
        // Answering yes puts the remainder into the card field as plain digits.
        assertEquals("40000", vm.state.cardInput)
        vm.onBankChange("BCA"); vm.onNomorKartuChange("1234")
        vm.savePendingTransaction(isUnfinished = false); vm.idle()
        assertEquals(listOf(Triple(20_000.0, 40_000.0, "BCA")), db.query("SELECT tunai, non_tunai, bank FROM jual_head") {
            Triple(it.getDouble(1), it.getDouble(2), it.getString(3))
        })
    }

    @Test
    fun `an empty cart, an empty code and an unknown code show their messages`() {
        val vm = viewModel()
        vm.pay("0")
        assertEquals("Keranjang Kosong", vm.state.toastMessage)
        vm.addFromKodeInput()
        assertEquals("Kode tidak boleh kosong", vm.state.toastMessage)
        vm.onKodeInputChange("XYZ"); vm.addFromKodeInput(); vm.idle()
        assertEquals("Barang tidak ditemukan", vm.state.toastMessage)
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test
    fun `a credit sale needs a customer and adds to the receivable`() {
        val vm = viewModel()
        vm.sellByCode("B3", "2")
        vm.pay("4.000")
        // Answering no treats the remainder as credit, which the default customer may not take.
        vm.handleUnderpaidNo()
        assertEquals("Customer UMUM tidak bisa kredit. Pilih customer terlebih dahulu.", vm.state.toastMessage)
        vm.onCustomerKodeChange("C1"); vm.addCustomerFromKodeInput(); vm.idle()
        vm.pay("4.000"); vm.handleUnderpaidNo(); vm.idle()
        // 2 × 12.000 = 24.000 less 4.000 cash leaves 20.000 as credit, which raises C1's saldo
        // from 0.
        assertEquals(listOf(20_000.0 to 4_000.0), db.query("SELECT kredit, tunai FROM jual_head WHERE customer = 'C1'") { it.getDouble(1) to it.getDouble(2) })
        assertEquals(20_000.0, db.query("SELECT saldo FROM customer WHERE kode = 'C1'") { it.getDouble(1) }.single())
    }

    @Test
    fun `a sale saved as pending is listed at its Total Bayar and moves nothing until it is finished later`() {
        // PPN is switched on in the settings before the view model is built.
        AppSettingService(dir).setItem("ppn_flag", "1")
        val vm = viewModel()
        vm.sellByCode("B1", "4")
        vm.openEditItem(0); vm.onEditDiscountChange("500"); vm.saveEditItem(); vm.idle()
        val noTrx = vm.state.noTrx
        // 4 × 5.000 − 500 = 19.500 on a BKP item, plus 11% PPN of 2.145, gives 21.645.
        val totalBayar = vm.state.totalBayar
        vm.savePendingTransaction(); vm.confirmPendingSave(); vm.idle()
        assertEquals("Transaksi berhasil disimpan sebagai pending", vm.state.toastMessage)
        assertTrue(vm.state.cartItems.isEmpty())
        // A pending save leaves stock untouched.
        assertEquals(100.0, stock("B1"))

        vm.openPendingList(); vm.idle()
        // The pending list shows Total Bayar with PPN included, not the grand total before PPN.
        assertEquals(totalBayar, vm.state.pendingList.single().grandTotal)
        vm.applyPending(vm.state.pendingList.single()); vm.idle()
        assertEquals(noTrx to 4.0, vm.state.noTrx to vm.state.cartItems.single().qty)
        assertEquals(totalBayar, vm.state.totalBayar)
        // 25.000 covers 21.645, so the sale finishes, takes 4 from stock and leaves the pending
        // list.
        vm.pay("25.000")
        assertEquals(96.0, stock("B1"))
        vm.openPendingList(); vm.idle()
        assertTrue(vm.state.pendingList.isEmpty())
    }

    @Test
    fun `history finds the sale, reprints it, deletes it with a reason and brings it back`() {
        val vm = viewModel()
        vm.sellByCode("B1", "3")
        val noTrx = vm.state.noTrx
        vm.pay("15.000")
        vm.toggleHistory(); vm.idle()
        // The history search matches part of the number, here its last six characters.
        vm.onHistorySearchQueryChange(noTrx.takeLast(6)); vm.idle()
        assertEquals(listOf(noTrx), vm.state.historyList.map { it.noTrx })

        vm.reprintHistory(0); vm.idle()
        val text = buildReceiptText(vm.lastReceipt!!, receipts.layoutFor(vm.lastReceipt!!))
        assertTrue("CETAK ULANG" in text && noTrx in text && "Teh Botol" in text, text)

        // Deleting a finished sale opens a whole-sale void preview. Once a reason is confirmed,
        // the sale is marked deleted and its 3 pieces go back to stock; undelete takes them out
        // again.
        vm.deleteHistory(0); vm.idle()
        assertEquals("VOID", vm.state.voidPreview?.voidType)
        vm.onVoidReasonChange("pembeli batal"); vm.confirmVoid(); vm.idle()
        assertTrue(vm.state.historyList.single().isDeleted)
        assertEquals(100.0, stock("B1"))

        vm.undeleteHistory(0); vm.idle()
        assertFalse(vm.state.historyList.single().isDeleted)
        assertEquals(97.0, stock("B1"))
    }

    @Test
    fun `voiding a line above the limit needs a supervisor, and so does a discount above the cashier's`() {
        val vm = viewModel()
        vm.sellByCode("B4")
        // Voiding the 2.500.000 line needs supervisor approval, so a reason alone does not remove
        // it.
        vm.removeCartItem(0); vm.onVoidReasonChange("batal beli"); vm.confirmVoid(); vm.idle()
        assertTrue(vm.state.authState.isShowAuthPopup)
        assertEquals(1, vm.state.cartItems.size)
        val spv = db.userDao().getActiveUsers().single { it.userId == "spv" }
        // The supervisor is chosen from the active users and checked against the stored password.
        vm.onAuthUserSelected(spv); vm.onAuthPasswordChange("0000"); vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authErrorMessage)
        vm.onAuthPasswordChange("4321"); vm.confirmAuth(); vm.idle()
        assertTrue(vm.state.cartItems.isEmpty())
        assertEquals(listOf("batal beli" to "spv"), db.query("SELECT alasan, authorized_by FROM void_log") { it.getString(1) to it.getString(2) })

        vm.sellByCode("B3")
        vm.openEditItem(0); vm.idle()
        // The 3.000 discount on the 12.000 line is held until a supervisor PIN is given. Meanwhile
        // the line keeps 0.
        vm.onEditDiscountChange("3.000"); vm.saveEditItem(); vm.idle()
        assertEquals("DISCOUNT", vm.state.pendingAuthAction)
        assertEquals(0.0, vm.state.cartItems.single().SubDiscount)
        vm.onSupervisorPinChange("9999"); vm.confirmSupervisorPin(); vm.idle()
        assertEquals("PIN supervisor salah", vm.state.supervisorPinError)
        vm.onSupervisorPinChange("4321"); vm.confirmSupervisorPin(); vm.idle()
        assertEquals(3_000.0, vm.state.cartItems.single().SubDiscount)
        // Both overrides record who approved them, here spv.
        assertEquals(listOf(Triple("B3", 3_000.0, "spv")), db.query("SELECT kode_barang, discount, authorized_by FROM discount_override_log") {
            Triple(it.getString(1), it.getDouble(2), it.getString(3))
        })
    }

    /**
     * The server port comes from the keikopos.server.port property and falls back to 8080.
     */
    private val root = "http://127.0.0.1:${System.getProperty("keikopos.server.port") ?: "8080"}"
    /**
     * A random, URL-encoded path segment for each run keeps this run's data apart from any other
     * data on the same server.
     */
    private val base = "$root/${"jual-${UUID.randomUUID()}@example.com".encodeURLPath()}"
    private fun lanViewModel() = viewModel(RepoContext(db, baseUrl = base, rootUrl = root, mode = OperationMode.LOCAL_LAN))

    @Test
    fun `in LOCAL_LAN the sale uploads to the server`() {
        val vm = lanViewModel()
        vm.sellByCode("B1", "2")
        val noTrx = vm.state.noTrx
        vm.pay("10.000")
        // No unsynced sale rows remain, so the upload finished within pay().
        assertEquals(0, db.query("SELECT COUNT(*) FROM jual_head WHERE is_synced = 0") { it.getInt(1) }.single())

        // A second, empty database on the same server path downloads the sale, which shows the
        // server holds it.
        val other = RepoContext(KeikoDatabase(File(dir, "other.db")), baseUrl = base, rootUrl = root, mode = OperationMode.LOCAL_LAN)
        runBlocking { RepositorySwitcher(other).jualRepository.downloadDelta() }
        val copy = runBlocking { RepositorySwitcher(other).jualRepository.getDetails(noTrx) }
        assertEquals(listOf("B1" to 2.0), copy.map { it.kodeBarang to it.qty })
        assertNull(vm.state.toastMessage?.takeIf { "gagal" in it.lowercase() })
    }

    @Test
    fun `PPOB top-up and bill payment through the stand-in go into the cart as service lines`() {
        // This upsell is added to the prepaid line's price.
        session.pulsaUpsell = "500.0"
        val vm = lanViewModel()
        vm.onServiceSelect("Pulsa"); vm.openPrepaidList(); vm.idle()
        vm.selectPrepaidItem(vm.state.prepaidList.first { it.kode == "TSEL10" })
        vm.onNoHpChange("08123456789"); vm.processPrepaid(); vm.idle()
        vm.onServiceSelect("PDAM"); vm.onNoHpChange("5501"); vm.checkPostpaidBill(); vm.idle()
        val bill = assertNotNull(vm.state.selectedPostpaidItem)
        vm.payPostpaid(); vm.idle()
        // Newest first: the PDAM bill at its checked price, then TSEL10 at its listed 10.600 plus
        // the 500 upsell.
        assertEquals(listOf("PDAM" to bill.price, "TSEL10" to 10_600.0 + 500.0), vm.state.cartItems.map { it.kodeBarang to it.harga })
        vm.pay("1.000.000")
        assertEquals(100.0, stock("B1"))
        // Service lines move no stock: B1 is untouched, and no stock rows exist for the service
        // codes.
        assertEquals(0, db.query("SELECT COUNT(*) FROM stock WHERE kode IN ('PDAM', 'TSEL10')") { it.getInt(1) }.single())
    }
}
