/*
 * Tests the sales-return screen model and its repository against a temporary database. The
 * database holds one sale to C01: 5 A at 1500 each and 1 pack of B that converts to 3 units at
 * 2400, with 10 of each at TK. The helpers act like a cashier: choose the customer, look up an
 * item by code, type the quantity as text, add it and save, waiting on the model state after each
 * asynchronous step. The repository test checks how the returnable quantity counts saved, deleted
 * and edited returns.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.transaksi.TransaksiTestStore
import snr.keikopos.feature.transaksi.awaitUntil
import snr.keikopos.feature.transaksi.ui
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReturJualViewModelTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy so that the TempDir field is set before the store is built in it.
     */
    private val store by lazy {
        TransaksiTestStore(dir).apply {
            db.execute("INSERT INTO customer (kode, id, nama) VALUES ('C01', 'C01', 'Bu Sari')")
            // A sale to C01 of 5 A and one pack of 3 B; 10 of each left at TK.
            db.execute("INSERT INTO jual_head (no_trx, customer, total) VALUES ('J-1', 'C01', 9900)")
            db.execute(
                "INSERT INTO jual_detail (id, no_trx, kode_barang, qty, satuan, konversi, harga) VALUES " +
                    "('J-1-1', 'J-1', 'A', 5, 'PCS', 1, 1500), ('J-1-2', 'J-1', 'B', 1, 'PAK', 3, 2400)"
            )
            stock("A", "TK", 10.0)
            stock("B", "TK", 10.0)
        }
    }

    @AfterEach
    fun close() = store.close()

    /**
     * Always picks C01, once the customer list has loaded.
     */
    private fun vm() = store.let { s -> ui { ReturJualViewModel(s.switcher, s.session) } }.also { vm ->
        awaitUntil("customers") { vm.state.listCustomer.isNotEmpty() }
        ui { vm.onCustomerChange("C01") }
    }

    private fun ReturJualViewModel.enter(kode: String, qty: String) {
        ui { consumeToast() }
        ui { onInputBarcodeChanged(kode) }
        ui { checkBarang() }
        awaitUntil("item $kode") { state.selectedBarang?.kode == kode }
        ui { onInputQtyChanged(qty) }
        ui { addItem() }
        awaitUntil("cart or message") { state.selectedBarang == null || state.toastMessage != null }
    }

    private fun ReturJualViewModel.saved(): String {
        val noTrx = state.returHead.noTrx
        ui { saveTransaction() }
        // A save refused with a quantity message also ends the wait; the number then stays
        // unchanged.
        awaitUntil("save") { state.returHead.noTrx != noTrx || state.toastMessage?.startsWith("Qty") == true }
        return noTrx
    }

    @Test
    fun `two items of a sale come back with a cash refund and go back into stock`() {
        val vm = vm()
        vm.enter("A", "2")
        vm.enter("B", "1")
        val noTrx = vm.saved()

        assertEquals("Retur jual $noTrx berhasil disimpan", vm.state.toastMessage)
        val (total, tunai) = store.db.query("SELECT total, tunai FROM retur_jual_head WHERE no_trx = ?", noTrx) {
            it.getDouble(1) to it.getDouble(2)
        }.single()
        // B comes back in single units, priced per unit of its pack: 2400 / 3 = 800. So 2 × 1500 +
        // 1 × 800 = 3800.
        assertEquals(2 * 1500.0 + 800.0, total)
        // The whole refund is paid back in cash.
        assertEquals(total, tunai)
        // A return puts goods back into stock: A 10 + 2, and B 10 + 1 base unit.
        assertEquals(12.0, store.stok("A", "TK"))
        assertEquals(11.0, store.stok("B", "TK"))
    }

    @Test
    fun `an empty cart or more than was sold is refused`() {
        val vm = vm()
        ui { vm.saveTransaction() }
        assertEquals("Belum ada barang yang ditambahkan", vm.state.toastMessage)

        vm.enter("A", "4")
        vm.enter("A", "2")
        // Quantities already in the cart count against the 5 sold. 5 - 4 leaves 1, so adding 2
        // more is refused and the first line stays at 4.
        assertEquals("Qty retur melebihi qty terjual (sisa 1 PCS)", vm.state.toastMessage)
        assertEquals(listOf(4.0), vm.state.cartItems.map { it.qty })
    }

    @Test
    fun `history finds, deletes and restores a return with its stock`() {
        val vm = vm()
        vm.enter("A", "3")
        val noTrx = vm.saved()
        vm.enter("B", "1")
        vm.saved()

        ui { vm.toggleView() }
        awaitUntil("history") { vm.state.historyResult?.items?.size == 2 }
        ui { vm.onSearchTermChange(noTrx) }
        awaitUntil("history") { vm.state.historyResult?.items?.map { it.noTrx } == listOf(noTrx) }
        val head = vm.state.historyResult!!.items.single()

        ui { vm.deleteHistory(head) }
        awaitUntil("delete") { vm.state.historyResult?.items?.single()?.isDeleted == true }
        assertEquals(10.0, store.stok("A", "TK"))
        // A deleted return no longer counts in the history total.
        assertEquals(0.0, vm.state.totalSum)

        ui { vm.undeleteHistory(vm.state.historyResult!!.items.single()) }
        awaitUntil("restore") { vm.state.historyResult?.items?.single()?.isDeleted == false }
        // Restoring takes the 3 A out of stock again: 13 is the 10 before the restore plus 3.
        assertEquals(13.0, store.stok("A", "TK"))
        assertEquals("Transaksi berhasil dipulihkan", vm.state.toastMessage)
    }

    @Test
    fun `what may still be returned leaves out deleted returns and the return being edited`() = runBlocking {
        val repo = store.switcher.returJualRepository
        // Returnable quantities are in base units: 5 A, and B is 1 pack times 3. A customer with
        // no sales gets 0.
        assertEquals(5.0, repo.getReturnableQty("C01", "A"))
        assertEquals(3.0, repo.getReturnableQty("C01", "B"))
        assertEquals(0.0, repo.getReturnableQty("C02", "A"))

        val vm = vm()
        vm.enter("A", "2")
        val noTrx = vm.saved()
        assertEquals(3.0, repo.getReturnableQty("C01", "A"))
        // exceptNoTrx leaves out the named return, as when editing it, so the full 5 shows again.
        assertEquals(5.0, repo.getReturnableQty("C01", "A", exceptNoTrx = noTrx))
        assertTrue(repo.deleteTransaction(noTrx))
        // A deleted return no longer reduces what may be returned. B was never returned and stays
        // at 3.
        assertEquals(5.0, repo.getReturnableQty("C01", "A"))
        assertEquals(3.0, repo.getReturnableQty("C01", "B"))
    }
}
