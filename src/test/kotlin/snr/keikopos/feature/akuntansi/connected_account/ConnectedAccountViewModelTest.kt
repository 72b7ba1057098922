/*
 * Sets the connected account for sales through its view model on a seeded TestShop. It then checks
 * both the code and name pair the list shows and the stored row.
 */
package snr.keikopos.feature.akuntansi.connected_account

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectedAccountViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    @AfterEach
    fun close() = shop.close()

    @Test
    fun `set the connected account for sales`() = runBlocking {
        val vm = ConnectedAccountViewModel(shop.switcher, this)
        settle()

        vm.onEdit(vm.state.list.single { it.kode == "PENJUALAN" })
        // Picking an account saves the mapping without a separate save call, and settle() waits
        // for that save before the list is read again.
        vm.onAkunPicked(vm.state.akunList.single { it.kode == "711101001" })
        settle()

        val sales = vm.state.list.single { it.kode == "PENJUALAN" }
        assertEquals("711101001" to "Pendapatan Lain-lain", sales.kodeAkun to sales.namaAkun)
        assertEquals(listOf(0), shop.db.query("SELECT is_synced FROM connected_account WHERE kode = 'PENJUALAN'") { it.getInt(1) })
    }
}
