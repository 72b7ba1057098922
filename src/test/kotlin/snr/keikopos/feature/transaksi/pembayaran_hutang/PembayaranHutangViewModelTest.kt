/*
 * Tests the debt-payment view model and its repository against a temporary shop database. Each
 * test starts from one credit purchase of 300.000 whose kredit is also held in supplier S1's
 * saldo. The view-model tests go through supplier lookup, invoice selection, amount entry and
 * save, calling settle() after each action that starts work. They then check the view model's
 * state, the supplier saldo and the hutang_bayar table. The last test calls the repository
 * directly.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import snr.keikopos.feature.today
import snr.keikopos.models.HutangModel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PembayaranHutangViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    /** A credit purchase of 300.000 from supplier S1, whose saldo holds it. */
    @BeforeEach
    fun creditPurchase() {
        // The saldo equals the purchase's kredit below, so every balance check starts from the
        // same 300.000.
        shop.db.execute("INSERT INTO supplier (kode, nama, saldo) VALUES ('S1', 'Sumber Makmur', 300000)")
        shop.db.execute(
            "INSERT INTO beli_head (no_trx, tanggal, supplier, nama_supplier, total, kredit) VALUES ('PB-1', ?, 'S1', 'Sumber Makmur', 300000, 300000)",
            "${today()} 09:00:00"
        )
    }

    @AfterEach
    fun close() = shop.close()

    /**
     * single() fails the test if S1 is missing or appears twice.
     */
    private fun saldo() = shop.db.query("SELECT saldo FROM supplier WHERE kode = 'S1'") { it.getDouble(1) }.single()

    @Test
    fun `pay part of a credit purchase and then the rest`() = runBlocking {
        // The test's own runBlocking scope becomes the view model's scope.
        val vm = PembayaranHutangViewModel(shop.switcher, shop.session, this)
        vm.onKodeSupplierChanged("S1")
        vm.cekSupplier()
        settle()
        assertEquals(300_000.0, vm.state.saldoAwal)

        vm.selectFaktur(vm.state.listFaktur.single())
        vm.onJumlahChanged(100_000.0)
        // The remaining amount is derived before saving: 300.000 open less 100.000 entered gives
        // 200.000.
        assertEquals(200_000.0, vm.state.sisaFakturAkhir)
        vm.saveTransaction()
        settle()
        assertEquals("Pembayaran hutang berhasil disimpan", vm.state.toastMessage)
        // After the save the invoice list and saldoAwal are reloaded, so both show the 200.000
        // still open.
        assertEquals(listOf(200_000.0), vm.state.listFaktur.map { it.sisa })
        assertEquals(200_000.0, vm.state.saldoAwal)

        vm.selectFaktur(vm.state.listFaktur.single())
        vm.onJumlahChanged(200_000.0)
        vm.saveTransaction()
        settle()
        // Paying the last 200.000 closes the invoice, so it leaves the list and the supplier saldo
        // reaches zero. The history holds both payments, 100.000 + 200.000 = 300.000.
        assertTrue(vm.state.listFaktur.isEmpty())
        assertEquals(0.0, saldo())
        assertEquals(2, vm.state.historyList.size)
        assertEquals(300_000.0, vm.state.totalSum)
    }

    @Test
    fun `an empty amount or one above the open balance is refused with the code's message`() = runBlocking {
        val vm = PembayaranHutangViewModel(shop.switcher, shop.session, this)
        vm.onKodeSupplierChanged("S1")
        vm.cekSupplier()
        settle()
        vm.selectFaktur(vm.state.listFaktur.single())

        // No amount has been entered yet, so this is the first refusal.
        vm.saveTransaction()
        assertEquals("Jumlah bayar harus diisi", vm.state.toastMessage)
        // One more than the 300.000 open balance.
        vm.onJumlahChanged(300_001.0)
        vm.saveTransaction()
        assertEquals("Jumlah bayar melebihi sisa hutang", vm.state.toastMessage)
        vm.onJumlahChanged(100_000.0)
        // The code is changed without cekSupplier, so even a valid amount is refused for the
        // supplier.
        vm.onKodeSupplierChanged("S2")
        vm.saveTransaction()
        assertEquals("Supplier harus dipilih", vm.state.toastMessage)
        settle()
        // None of the three refused saves wrote a payment row.
        assertEquals(0, shop.db.query("SELECT COUNT(*) FROM hutang_bayar") { it.getInt(1) }.single())
    }

    @Test
    fun `the open balance is the credit less the live payments, and a delete gives the payment back`() = runBlocking {
        val repo = shop.switcher.hutangRepository
        // Built directly and saved through the repository, so the view model's checks are not
        // involved.
        val bayar = HutangModel(id = "1", noTrx = "BH-1", tanggal = "${today()} 10:00:00", bayar = 120_000.0, noBeli = "PB-1", supplier = "S1", cara = "TUNAI")
        repo.savePayment(bayar)
        // The open balance and the stored saldo both fall by the payment: 300.000 − 120.000 =
        // 180.000.
        assertEquals(180_000.0, repo.getOpenBalance("S1"))
        assertEquals(180_000.0, saldo())

        // Deleting with true returns the 120.000 to both the open balance and the saldo.
        repo.deleteTransaction("BH-1", true)
        assertEquals(300_000.0, repo.getOpenBalance("S1"))
        assertEquals(300_000.0, saldo())

        repo.savePayment(bayar.copy(id = "2", noTrx = "BH-2", bayar = 250_000.0))
        // With BH-2 paying 250.000, deleting BH-1 again with false must throw. The open balance
        // stays at 300.000 − 250.000 = 50.000.
        assertFailsWith<IllegalArgumentException> { repo.deleteTransaction("BH-1", false) }
        assertEquals(50_000.0, repo.getOpenBalance("S1"))
    }
}
