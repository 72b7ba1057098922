/*
 * Drives the purchase-return screen model against a temporary database that holds one supplier
 * purchase. Each test builds the model on the UI thread and waits for the suppliers to load. It
 * then enters items through the same code lookup, quantity and add steps a cashier uses, and
 * checks the stored head, the details and the stock. Every model call goes through ui, and each
 * result that arrives later is waited for with awaitUntil, so the steps must run in the order
 * shown.
 */
package snr.keikopos.feature.transaksi.returbeli

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.transaksi.TransaksiTestStore
import snr.keikopos.feature.transaksi.awaitUntil
import snr.keikopos.feature.transaksi.ui
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ReturBeliViewModelTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because JUnit injects the TempDir field only after the instance is built. The first
     * use, inside a test or in the AfterEach close, creates the store.
     */
    private val store by lazy {
        TransaksiTestStore(dir).apply {
            db.execute("INSERT INTO supplier (kode, nama) VALUES ('S01', 'CV Makmur')")
            // A purchase from S01 of 5 A and 3 B; 10 of each at TK.
            db.execute("INSERT INTO beli_head (no_trx, supplier, total) VALUES ('B-1', 'S01', 6500)")
            db.execute(
                "INSERT INTO beli_detail (id, no_trx, kode_barang, qty, hpp) VALUES " +
                    "('B-1-1', 'B-1', 'A', 5, 1000), ('B-1-2', 'B-1', 'B', 3, 500)"
            )
            stock("A", "TK", 10.0)
            stock("B", "TK", 10.0)
        }
    }

    @AfterEach
    fun close() = store.close()

    /**
     * Selects the supplier only after the supplier list has loaded; passing null leaves the model
     * with no supplier chosen.
     */
    private fun vm(supplier: String? = "S01") = store.let { s -> ui { ReturBeliViewModel(s.switcher, s.session) } }.also { vm ->
        awaitUntil("suppliers") { vm.state.listSupplier.isNotEmpty() }
        ui { supplier?.let(vm::onSupplierChange) }
    }

    private fun ReturBeliViewModel.enter(kode: String, qty: Double) {
        // Clearing the previous toast first stops a message from an earlier step from ending the
        // wait below before this item is handled.
        ui { consumeToast() }
        ui { updateInputKodeBrg(kode) }
        ui { checkBarang() }
        awaitUntil("item $kode") { state.selectedBarang?.kode == kode }
        ui { onQtyChange(qty) }
        ui { addItem() }
        // The wait ends when the item went into the cart, which clears the selection, or when a
        // refusal message appears.
        awaitUntil("cart or message") { state.selectedBarang == null || state.toastMessage != null }
    }

    /**
     * Returns the number of the transaction just saved. The model moves to a fresh number after a
     * successful save, so that change is what the wait looks for.
     */
    private fun ReturBeliViewModel.saved(): String {
        val noTrx = state.returHead.noTrx
        ui { saveTransaction() }
        awaitUntil("save") { state.returHead.noTrx != noTrx }
        return noTrx
    }

    @Test
    fun `two bought items go back to the supplier, each with its reason, and leave the stock`() {
        val vm = vm()
        vm.enter("A", 2.0)
        vm.enter("B", 1.0)
        ui { vm.onReasonChange(0, "RUSAK") }
        ui { vm.onReasonChange(1, "EXPIRED") }
        val noTrx = vm.saved()

        assertEquals("Retur beli $noTrx berhasil disimpan", vm.state.toastMessage)
        // 2 A at 1000 plus 1 B at 500 gives the nominal 2500.
        assertEquals(listOf(2500.0), store.db.query("SELECT nominal FROM retur_beli_head WHERE no_trx = ?", noTrx) { it.getDouble(1) })
        assertEquals(
            listOf("A" to "RUSAK", "B" to "EXPIRED"),
            store.db.query("SELECT kode_barang, reason FROM retur_beli_detail WHERE no_trx = ? ORDER BY no_urut", noTrx) {
                it.getString(1) to it.getString(2)
            }
        )
        // Stock at TK drops by each returned quantity: 10 - 2 for A and 10 - 1 for B.
        assertEquals(8.0, store.stok("A", "TK"))
        assertEquals(9.0, store.stok("B", "TK"))
    }

    @Test
    fun `an empty cart, no supplier or more than was bought is refused`() {
        val noSupplier = vm(supplier = null)
        noSupplier.enter("A", 1.0)
        assertEquals("Pilih supplier terlebih dahulu", noSupplier.state.toastMessage)

        val vm = vm()
        // Checked without waiting, so the empty-cart refusal is set inside the call itself.
        ui { vm.saveTransaction() }
        assertEquals("Belum ada barang yang ditambahkan", vm.state.toastMessage)
        vm.enter("A", 6.0)
        // 6 exceeds the 5 A bought from this supplier, so the message names what remains and the
        // cart stays empty.
        assertEquals("Qty retur melebihi qty pembelian (sisa 5 PCS)", vm.state.toastMessage)
        assertEquals(emptyList(), vm.state.cartItems)
    }

    @Test
    fun `history finds, deletes and restores a return with its stock`() {
        val vm = vm()
        vm.enter("A", 3.0)
        val noTrx = vm.saved()
        vm.enter("B", 1.0)
        vm.saved()

        ui { vm.toggleView() }
        awaitUntil("history") { vm.state.historyResult?.items?.size == 2 }
        ui { vm.onSearchTermChange(noTrx) }
        awaitUntil("search") { vm.state.historyResult?.items?.map { it.noTrx } == listOf(noTrx) }

        ui { vm.deleteHistory(vm.state.historyResult!!.items.single()) }
        awaitUntil("delete") { vm.state.historyResult?.items?.single()?.isDeleted == true }
        // Deleting the return puts its 3 A back: 7 + 3 = 10.
        assertEquals(10.0, store.stok("A", "TK"))

        ui { vm.undeleteHistory(vm.state.historyResult!!.items.single()) }
        awaitUntil("restore") { vm.state.historyResult?.items?.single()?.isDeleted == false }
        // Restoring applies the return again: 10 - 3 = 7.
        assertEquals(7.0, store.stok("A", "TK"))

        ui { vm.onHistoryExpand(noTrx) }
        awaitUntil("details") { vm.state.expandedDetails[noTrx] != null }
        // The detail line values 3 A at the purchase price of 1000 as 3000.
        assertEquals(listOf(3.0 to 3000.0), vm.state.expandedDetails.getValue(noTrx).map { it.qty to it.subHarga })
    }
}
