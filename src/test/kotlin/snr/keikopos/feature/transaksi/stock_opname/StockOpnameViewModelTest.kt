/*
 * Tests the stock count screen model. An item is looked up at TK and a counted quantity entered;
 * the model then shows the stock before, the difference and its value. On save, the stock is set
 * to the count. Deleting or restoring a saved count asks for a supervisor password when the user
 * lacks the Editing right. Each test builds its own store with the rights it needs, holding 10 A
 * and 4 B at TK.
 */
package snr.keikopos.feature.transaksi.stock_opname

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.TransaksiTestStore
import snr.keikopos.feature.transaksi.awaitUntil
import snr.keikopos.feature.transaksi.ui
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class StockOpnameViewModelTest {
    @TempDir
    lateinit var dir: File

    /**
     * Nullable because each test builds the store with its own rights inside vm; close only closes
     * a store that was built.
     */
    private var store: TransaksiTestStore? = null

    @AfterEach
    fun close() { store?.close() }

    private fun vm(rights: List<String>): StockOpnameViewModel {
        val s = TransaksiTestStore(dir, rights).apply {
            stock("A", "TK", 10.0)
            stock("B", "TK", 4.0)
        }
        store = s
        // The model is usable once it has picked a location and drawn an opname number.
        return ui { StockOpnameViewModel(s.switcher, s.session) }.also { vm ->
            awaitUntil("locations and number") { vm.state.selectedLokasi != null && vm.state.opname.noSO.isNotEmpty() }
        }
    }

    /** Counts [sekarang] of [kode] at TK and saves it. */
    private fun StockOpnameViewModel.count(kode: String, sekarang: Double) {
        ui { onLokasiChanged("TK") }
        ui { onKodeBrgChanged(kode) }
        ui { cekBarang() }
        // Also waits for loading to end, so the stock before is known before the count is entered.
        awaitUntil("item $kode") { state.opname.kodeBarang == kode && !state.isLoading }
        ui { onSekarangChanged(sekarang) }
    }

    private fun StockOpnameViewModel.save() {
        val noSO = state.opname.noSO
        ui { saveTransaction() }
        // The number changes after a save. The wait also needs the saved number in the history
        // list before the next step reads it.
        awaitUntil("save") { state.opname.noSO != noSO && state.listHistory.any { it.noSO == noSO } }
    }

    @Test
    fun `two counted items get their difference and the stock set to the count`() {
        val vm = vm(listOf("Editing"))
        vm.count("A", 8.0)
        // Counting 8 where 10 are in stock gives -2. The expected totals imply A is valued at 1000
        // per unit and B at 500.
        assertEquals(Triple(10.0, -2.0, -2000.0), Triple(vm.state.opname.sebelum, vm.state.opname.selisih, vm.state.opname.total))
        vm.save()
        assertEquals("Stock Opname berhasil disimpan", vm.state.toastMessage)
        vm.count("B", 6.0)
        assertEquals(Triple(4.0, 2.0, 1000.0), Triple(vm.state.opname.sebelum, vm.state.opname.selisih, vm.state.opname.total))
        vm.save()

        assertEquals(8.0, store!!.stok("A", "TK"))
        assertEquals(6.0, store!!.stok("B", "TK"))
        assertEquals(setOf("A" to -2.0, "B" to 2.0), vm.state.listHistory.map { it.kodeBarang to it.selisih }.toSet())

        vm.count("A", 8.0)
        // Counting 8 again now matches the stock of 8, so the save is refused at once, without
        // waiting.
        ui { vm.saveTransaction() }
        assertEquals("Tidak ada perubahan stok", vm.state.toastMessage)
    }

    @Test
    fun `deleting an opname without the Editing right asks a supervisor first`() {
        val vm = vm(listOf("Penyesuaian"))
        vm.count("A", 7.0)
        vm.save()
        val saved = vm.state.listHistory.single()

        ui { vm.deleteHistory(saved) }
        awaitUntil("supervisor popup") { vm.state.authState.isShowAuthPopup }
        // Without Editing, the delete only opens the popup; the stock still holds the count of 7.
        assertEquals(7.0, store!!.stok("A", "TK"))

        ui { vm.onAuthUserSelected(UserEntity("U2", "spv", "Supervisor", "rahasia", "SPV")) }
        ui { vm.onAuthPasswordChange("salah") }
        ui { vm.confirmAuth() }
        // A password that does not match the chosen user's is refused at once, and the popup stays
        // open.
        assertEquals("Password salah", vm.state.authState.authErrorMessage)

        ui { vm.onAuthPasswordChange("rahasia") }
        ui { vm.confirmAuth() }
        awaitUntil("delete") { vm.state.toastMessage == "Data telah diHapus" }
        assertEquals(false, vm.state.authState.isShowAuthPopup)
        // The matching password carries out the delete and returns A to its stock from before the
        // count.
        assertEquals(10.0, store!!.stok("A", "TK"))

        ui { vm.undeleteHistory(saved) }
        awaitUntil("supervisor popup") { vm.state.authState.isShowAuthPopup }
        ui { vm.closeAuth() }
        assertEquals(false, vm.state.authState.isShowAuthPopup)
        // Closing the popup drops the restore, so the stock stays at 10.
        assertEquals(10.0, store!!.stok("A", "TK"))
    }
}
