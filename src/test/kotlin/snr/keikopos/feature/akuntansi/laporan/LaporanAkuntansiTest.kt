/*
 * Checks the accounting reports built from journals. One test posts a recorded day straight
 * through the repository and loads four report view models on it. The other feeds hand-made
 * account balances to nilai() and labaRugi without touching a database.
 */
package snr.keikopos.feature.akuntansi.laporan

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.akuntansi.jurnal.JurnalListViewModel
import snr.keikopos.feature.recordDay
import snr.keikopos.feature.settle
import snr.keikopos.feature.today
import snr.keikopos.models.SaldoAkunModel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LaporanAkuntansiTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    @AfterEach
    fun close() = shop.close()

    @Test
    fun `the processed day shows in the journal list, the cash ledger, the profit and loss and a balance sheet that balances`() = runBlocking {
        shop.recordDay()
        // Posts the journals of the recorded day through the repository directly, without the
        // processing view model.
        shop.switcher.jurnalRepository.prosesJurnal(today(), today(), "kasir1")

        val list = JurnalListViewModel(shop.switcher, this)
        val ledger = BukuBesarViewModel(shop.switcher, this)
        val labaRugi = LabaRugiViewModel(shop.switcher, this)
        val neraca = NeracaViewModel(shop.switcher, this)
        settle()

        assertEquals(setOf("KM-1", "PJ-1", "PJ-2", "PB-1"), list.state.entries.map { it.noRef }.toSet())
        assertEquals("111101001", ledger.akun?.kode)
        // Cash running balance: 500.000 capital, then + 100.000 from the cash sale, then − 150.000
        // paid in cash for the purchase.
        assertEquals(listOf(500_000.0, 600_000.0, 450_000.0), ledger.lines.map { it.saldo })

        val lr = labaRugi.report!!
        // Revenue is 100.000 + 50.000, cost is 60.000 + 30.000, and profit is 150.000 − 90.000.
        assertEquals(listOf(150_000.0, 90_000.0, 60_000.0), listOf(lr.pendapatan.total, lr.hpp.total, lr.labaBersih))

        val n = neraca.report!!
        // Assets are 450.000 cash, 50.000 from the credit sale, and 200.000 bought − 90.000 cost
        // sold = 110.000. Against them stand 50.000 owed + 500.000 capital + 60.000 profit =
        // 610.000.
        assertEquals(610_000.0, n.totalAset)
        assertEquals(listOf(50_000.0, 500_000.0, 60_000.0), listOf(n.kewajiban.total, n.ekuitas.total, n.labaBerjalan))
        assertTrue(n.isBalanced)
    }

    @Test
    fun `an account counts on the side of its category, a contra account against it`() {
        fun akun(kode: String, debet: Double, kredit: Double, normal: String) = SaldoAkunModel(kodeAkun = kode, saldoNormal = normal, debet = debet, kredit = kredit)
        val kas = akun("111101001", 700.0, 200.0, "D")
        val hutang = akun("211101001", 100.0, 400.0, "K")
        val penjualan = akun("411101001", 0.0, 1_000.0, "K")
        val retur = akun("411201001", 50.0, 0.0, "D")
        val beban = akun("611101001", 80.0, 0.0, "D")

        // nilai() is signed by the side of the account's category. So 411201001, which is
        // debit-normal, counts −50 among credit-side revenue, while hutang gives 400 − 100 = 300.
        assertEquals(listOf(500.0, 300.0, 1_000.0, -50.0, 80.0), listOf(kas, hutang, penjualan, retur, beban).map { it.nilai() })
        // saldo, unlike nilai(), keeps the amount on the account's own normal side.
        assertEquals(50.0, retur.saldo)
        // Revenue nets the contra account: 1.000 − 50 = 950.
        assertEquals(950.0, labaRugi(listOf(penjualan, retur, beban)).pendapatan.total)
        // Profit is revenue less the expense: 950 − 80 = 870.
        assertEquals(870.0, labaRugi(listOf(penjualan, retur, beban)).labaBersih)
    }
}
