/*
 * Drives BiayaOperasionalViewModel on a TestShop store that holds one inserted cost type. The view
 * model is built on the test's own coroutine scope, and settle() lets its loads and saves finish
 * before state is read. The test shows that a save without a cost type is refused, then records
 * two costs and reads them back from the history.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class BiayaOperasionalViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    @AfterEach
    fun close() = shop.close()

    @Test
    fun `two operational costs of a cost type show in the history with their total`() = runBlocking {
        shop.db.execute("INSERT INTO biaya (kode, nama) VALUES ('611101002', 'Beban Listrik dan Air')")
        val vm = BiayaOperasionalViewModel(shop.switcher, shop.session, this)
        settle()

        // The refusal is read with no settle() first, so this check runs before any coroutine is
        // started.
        vm.saveTransaction()
        assertEquals("Jenis biaya harus dipilih", vm.state.toastMessage)
        listOf(150_000.0 to "Listrik", 40_000.0 to "Air").forEach { (jumlah, catatan) ->
            vm.onJenisBiayaSelected(vm.state.jenisBiayaList.single())
            vm.onJumlahChanged(jumlah)
            vm.onKeteranganChanged(catatan)
            vm.saveTransaction()
            settle()
        }

        assertEquals("Biaya operasional berhasil disimpan", vm.state.toastMessage)
        assertEquals(setOf("Listrik", "Air"), vm.state.historyList.map { it.keterangan }.toSet())
        assertEquals(listOf("Beban Listrik dan Air"), vm.state.historyList.map { it.namaBiaya }.distinct())
        // 150.000 + 40.000 = 190.000, the sum of both history rows.
        assertEquals(190_000.0, vm.state.totalSum)
    }
}
