/*
 * Tests the stock-transfer screen's view model against a temporary store where items A and B start
 * only at location TK. Each test builds a view model, waits for the transaction number and target
 * location to load, then drives it on the UI thread and polls state until its asynchronous work
 * settles. The tests check stock at both locations for saving, reprinting, deleting and undeleting
 * a transfer, and for refused saves.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.transaksi.TransaksiTestStore
import snr.keikopos.feature.transaksi.awaitUntil
import snr.keikopos.feature.transaksi.ui
import snr.keikopos.hardware.ReceiptService
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class TransferStockViewModelTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy so the store is built only after the temporary directory has been injected, seeding 10
     * of A and 5 of B at TK.
     */
    private val store by lazy {
        TransaksiTestStore(dir).apply {
            stock("A", "TK", 10.0)
            stock("B", "TK", 5.0)
        }
    }

    @AfterEach
    fun close() = store.close()

    /** A view model from TK to GD, printing on the session's (unattached) receipt printer. */
    private fun vm() = store.let { s -> ui { TransferStockViewModel(s.switcher, s.session, ReceiptService(s.session)) } }.also { vm ->
        awaitUntil("number and locations") { vm.state.noTrx.isNotEmpty() && vm.state.lokasiTujuan.isNotEmpty() }
    }

    /**
     * Waits for the looked-up item to become active before setting the quantity, so the quantity
     * and the cart add apply to that item.
     */
    private fun TransferStockViewModel.add(kode: String, qty: String) {
        ui { onKodeChange(kode) }
        ui { addFromKodeInput() }
        awaitUntil("item $kode") { state.activeBarang?.kode == kode }
        ui { onQtyChange(qty) }
        ui { addItemToCart() }
    }

    /**
     * Order is A at TK, A at GD, B at TK, B at GD, which the expected lists below follow.
     */
    private fun stocks() = listOf("A" to "TK", "A" to "GD", "B" to "TK", "B" to "GD").map { (k, l) -> store.stok(k, l) }

    @Test
    fun `two items move from one location to another, reprint, delete and undelete`() {
        val vm = vm()
        assertEquals("TK" to "GD", vm.state.lokasiAsal to vm.state.lokasiTujuan)
        vm.add("A", "3")
        vm.add("B", "2")
        ui { vm.saveTransfer() }
        awaitUntil("save") { vm.state.toastMessage == "Transaksi transfer berhasil disimpan" && vm.state.cartItems.isEmpty() }
        // A: 10 - 3 = 7 left at TK and 3 at GD; B: 5 - 2 = 3 left at TK and 2 at GD.
        assertEquals(listOf(7.0, 3.0, 3.0, 2.0), stocks())

        ui { vm.toggleHistory() }
        awaitUntil("history") { vm.state.historyList.size == 1 }
        val item = vm.state.historyList.single()
        // Total quantity 3 + 2 = 5 across 2 item lines.
        assertEquals(5.0 to 2, item.totalBarang to item.jumlahItem)

        ui { vm.reprintHistory(item) }
        awaitUntil("reprint") { vm.state.toastMessage == "Nota berhasil dicetak ulang" }
        // No printer has this name, so the next reprint fails with a message naming it.
        store.session.printerName = "Printer Yang Tidak Ada"
        ui { vm.reprintHistory(item) }
        awaitUntil("reprint to the printer") { vm.state.toastMessage?.startsWith("Gagal cetak") == true }
        assertEquals("Gagal cetak: Printer \"Printer Yang Tidak Ada\" tidak ditemukan", vm.state.toastMessage)

        ui { vm.confirmDeleteHistory(item) }
        ui { vm.executeDeleteHistory() }
        awaitUntil("delete") { vm.state.toastMessage == "Transaksi ${item.noTrx} dihapus" }
        // Deleting the transfer restores the seeded stock.
        assertEquals(listOf(10.0, 0.0, 5.0, 0.0), stocks())

        ui { vm.undeleteHistory(item) }
        awaitUntil("undelete") { vm.state.toastMessage == "Transaksi ${item.noTrx} dipulihkan" }
        // Undeleting applies the same movement again.
        assertEquals(listOf(7.0, 3.0, 3.0, 2.0), stocks())
    }

    @Test
    fun `a transfer whose receipt can't be printed is saved all the same, with a warning`() {
        store.session.printerName = "Printer Yang Tidak Ada"
        val vm = vm()
        vm.add("A", "3")
        ui { vm.saveTransfer() }
        awaitUntil("save") { vm.state.cartItems.isEmpty() }
        assertEquals("Transaksi tersimpan, gagal cetak: Printer \"Printer Yang Tidak Ada\" tidak ditemukan", vm.state.toastMessage)
        // Stock still moves even though the receipt failed to print.
        assertEquals(listOf(7.0, 3.0, 5.0, 0.0), stocks())
    }

    @Test
    fun `the same source and target or an empty cart is refused`() {
        val vm = vm()
        ui { vm.saveTransfer() }
        assertEquals("Belum ada barang yang ditambahkan", vm.state.toastMessage)

        vm.add("A", "1")
        // Makes the target equal to the source TK.
        ui { vm.onLokasiTujuanChange("TK") }
        ui { vm.saveTransfer() }
        assertEquals("Lokasi asal dan tujuan harus berbeda", vm.state.toastMessage)
        // Neither refused save changed any stock.
        assertEquals(listOf(10.0, 0.0, 5.0, 0.0), stocks())
    }
}
