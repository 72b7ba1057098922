/*
 * Tests receivable payments for customer C1 in two ways. One way goes through
 * PenerimaanPiutangViewModel, which looks up the customer, lists the open credit invoices and
 * saves a payment against the selected one. The other calls the switcher's piutangRepository
 * directly. Each test starts from the credit sale that creditPurchase() writes. The customer's
 * stored saldo is read back to confirm that payments and deletes move it in step with the open
 * balance.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import snr.keikopos.feature.today
import snr.keikopos.models.PiutangModel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PenerimaanPiutangViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    /** A credit sale of 300.000 to customer C1, whose saldo holds it. */
    @BeforeEach
    fun creditPurchase() {
        shop.db.execute("INSERT INTO customer (kode, nama, saldo) VALUES ('C1', 'Bu Ani', 300000)")
        shop.db.execute(
            "INSERT INTO jual_head (no_trx, tanggal, customer, nama_customer, total, kredit) VALUES ('PJ-1', ?, 'C1', 'Bu Ani', 300000, 300000)",
            "${today()} 09:00:00"
        )
    }

    @AfterEach
    fun close() = shop.close()

    /**
     * Reads the stored saldo straight from the table, apart from anything the view model shows.
     */
    private fun saldo() = shop.db.query("SELECT saldo FROM customer WHERE kode = 'C1'") { it.getDouble(1) }.single()

    @Test
    fun `receive part of a credit sale and then the rest`() = runBlocking {
        val vm = PenerimaanPiutangViewModel(shop.switcher, shop.session, this)
        vm.onKodeCustomerChanged("C1")
        vm.cekCustomer()
        settle()
        assertEquals(300_000.0, vm.state.saldoAwal)

        vm.selectFaktur(vm.state.listFaktur.single())
        vm.onJumlahChanged(100_000.0)
        // 300.000 open on the invoice less the 100.000 entered leaves 200.000. This is computed as
        // soon as the amount changes, before any save.
        assertEquals(200_000.0, vm.state.sisaFakturAkhir)
        vm.saveTransaction()
        settle()
        assertEquals("Penerimaan piutang berhasil disimpan", vm.state.toastMessage)
        assertEquals(listOf(200_000.0), vm.state.listFaktur.map { it.sisa })
        assertEquals(200_000.0, vm.state.saldoAwal)

        vm.selectFaktur(vm.state.listFaktur.single())
        vm.onJumlahChanged(200_000.0)
        vm.saveTransaction()
        settle()
        // Paying the remaining 200.000 clears the invoice, so it drops off the list and the saldo
        // reaches 0. The history keeps both payments: 100.000 + 200.000 = 300.000.
        assertTrue(vm.state.listFaktur.isEmpty())
        assertEquals(0.0, saldo())
        assertEquals(2, vm.state.historyList.size)
        assertEquals(300_000.0, vm.state.totalSum)
    }

    @Test
    fun `an empty amount or one above the open balance is refused with the code's message`() = runBlocking {
        val vm = PenerimaanPiutangViewModel(shop.switcher, shop.session, this)
        vm.onKodeCustomerChanged("C1")
        vm.cekCustomer()
        settle()
        vm.selectFaktur(vm.state.listFaktur.single())

        vm.saveTransaction()
        assertEquals("Jumlah bayar harus diisi", vm.state.toastMessage)
        vm.onJumlahChanged(300_001.0)
        vm.saveTransaction()
        // 300.001 is one more than the 300.000 still open on the invoice. Neither refusal writes a
        // piutang_bayar row.
        assertEquals("Jumlah bayar melebihi sisa piutang", vm.state.toastMessage)
        settle()
        assertEquals(0, shop.db.query("SELECT COUNT(*) FROM piutang_bayar") { it.getInt(1) }.single())
    }

    @Test
    fun `the open balance is the credit less the live payments, and a delete gives the payment back`() = runBlocking {
        val repo = shop.switcher.piutangRepository
        val bayar = PiutangModel(id = "1", noTrx = "PP-1", tanggal = "${today()} 10:00:00", bayar = 120_000.0, noJual = "PJ-1", customer = "C1", cara = "TUNAI")
        repo.savePayment(bayar)
        // 300.000 credit less the 120.000 payment; the saldo column follows the same figure.
        assertEquals(180_000.0, repo.getOpenBalance("C1"))
        assertEquals(180_000.0, saldo())

        // Deleting the payment adds its 120.000 back to both the open balance and the saldo.
        repo.deleteTransaction("PP-1", true)
        assertEquals(300_000.0, repo.getOpenBalance("C1"))
        assertEquals(300_000.0, saldo())

        repo.savePayment(bayar.copy(id = "2", noTrx = "PP-2", bayar = 250_000.0))
        // PP-1 was already deleted, and this call with false throws. The balance below counts only
        // PP-2: 300.000 − 250.000 = 50.000.
        assertFailsWith<IllegalArgumentException> { repo.deleteTransaction("PP-1", false) }
        assertEquals(50_000.0, repo.getOpenBalance("C1"))
    }
}
