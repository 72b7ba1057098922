/*
 * Posts a TestShop's transactions as journal lines through the processing view model and reads the
 * live lines straight from the jurnal table. Each test writes its transactions first, then runs
 * prosesJurnal and settles before it checks counts, errors or lines.
 */
package snr.keikopos.feature.akuntansi.jurnal

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.recordDay
import snr.keikopos.feature.settle
import snr.keikopos.feature.today
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ProsesJurnalViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    @AfterEach
    fun close() = shop.close()

    /**
     * Each line is read as reference, account and signed amount, with debit positive and credit
     * negative, so a balanced entry sums to zero.
     */
    private fun liveLines() =
        shop.db.query("SELECT no_ref, kode_akun, debet - kredit FROM jurnal WHERE is_deleted = 0 ORDER BY id") { Triple(it.getString(1), it.getString(2), it.getDouble(3)) }

    @Test
    fun `process the journals of a day with two sales and a purchase, again and cancelled`() = runBlocking {
        shop.recordDay()
        val vm = ProsesJurnalViewModel(shop.switcher, shop.session, this)

        vm.prosesJurnal()
        settle()
        // recordDay writes four transactions, KM-1, PJ-1, PJ-2 and PB-1, and all of them are
        // posted without error.
        assertEquals(4 to 0, vm.state.processedCount to vm.state.errorCount)
        val posted = liveLines()
        // PJ-1 gives two balanced pairs: 100.000 cash against 411101001, and its 60.000 cost to
        // 511101001 against 113101001.
        assertEquals(
            listOf("111101001" to 100_000.0, "411101001" to -100_000.0, "511101001" to 60_000.0, "113101001" to -60_000.0),
            posted.filter { it.first == "PJ-1" }.map { it.second to it.third }
        )
        assertEquals(
            listOf("113101001" to 200_000.0, "111101001" to -150_000.0, "211101001" to -50_000.0),
            posted.filter { it.first == "PB-1" }.map { it.second to it.third }
        )

        // A second run must not post again, so the live lines stay exactly the same.
        vm.prosesJurnal()
        settle()
        assertEquals(posted, liveLines())

        // Cancelling the automatic journals leaves no live line.
        vm.batalkanJurnalAuto()
        settle()
        assertEquals(emptyList(), liveLines())
    }

    @Test
    fun `a sale with discounts and PPN debits Kas with what the register charged`() = runBlocking {
        // As the register writes it: lines 50.000, item discount 2.000, final discount 1.000, PPN 11 % of 48.000; paid in cash.
        shop.db.execute(
            "INSERT INTO jual_head (no_trx, tanggal, total, disc_item, disc_akhir, ppn, tunai) VALUES ('PJ-3', ?, 50000, 2000, 1000, 5280, 52280)",
            "${today()} 12:00:00"
        )
        ProsesJurnalViewModel(shop.switcher, shop.session, this).prosesJurnal()
        settle()
        // Kas gets 50.000 − 2.000 − 1.000 + 5.280 = 52.280, and the 3.000 of discounts are debited
        // to 411201002. The gross 50.000 and the 5.280 PPN are credited, so 52.280 + 3.000 =
        // 50.000 + 5.280.
        assertEquals(
            listOf("111101001" to 52_280.0, "411201002" to 3_000.0, "411101001" to -50_000.0, "212101001" to -5_280.0),
            liveLines().map { it.second to it.third }
        )
    }

    @Test
    fun `a transaction whose connected account is not set is named in the errors`() = runBlocking {
        shop.recordDay()
        // Without the PIUTANG mapping, only the credit sale PJ-2 fails, and the other three
        // transactions still post.
        shop.db.execute("DELETE FROM connected_account WHERE kode = 'PIUTANG'")
        val vm = ProsesJurnalViewModel(shop.switcher, shop.session, this)

        vm.prosesJurnal()
        settle()
        assertEquals(3, vm.state.processedCount)
        assertEquals(listOf("PJ-2: Connected account PIUTANG belum diatur"), vm.state.errors)
    }
}
