/*
 * Drives the chart-of-accounts view model on a fresh TestShop with its seeded accounts. Each call
 * on the model is followed by settle(), which waits for the coroutines the model launched in this
 * scope before state is read.
 */
package snr.keikopos.feature.akuntansi.coa

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class CoAViewModelTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy, so the shop is built only when first used, after JUnit has injected dir.
     */
    private val shop by lazy { TestShop(dir) }

    @AfterEach
    fun close() = shop.close()

    /** The accounts listed under header [id], up to the next header. */
    private fun CoAViewModel.accountsUnder(id: Int) = state.items
        .dropWhile { !(it is CoAGroupedItem.HeaderItem && it.header.id == id) }.drop(1)
        .takeWhile { it is CoAGroupedItem.AkunItem }.map { (it as CoAGroupedItem.AkunItem).akun }

    @Test
    fun `add an account under a header and edit it`() = runBlocking {
        val vm = CoAViewModel(shop.switcher, this)
        settle()

        // Header 111101 already holds 001 and 002 from the seed, so suffix "3" gives kode
        // 111101003.
        vm.onAddAkun(111101)
        vm.onAkunFormChanged(vm.state.akunForm!!.copy(suffix = "3", nama = "Kas Cabang"))
        vm.saveAkun()
        settle()
        assertEquals("Akun berhasil disimpan", vm.state.toastMessage)
        assertEquals(listOf("111101001", "111101002", "111101003"), vm.accountsUnder(111101).map { it.kode })

        vm.onAkunClicked(vm.accountsUnder(111101).last())
        vm.onAkunFormChanged(vm.state.akunForm!!.copy(nama = "Kas Cabang Utara"))
        vm.saveAkun()
        settle()
        assertEquals("Kas Cabang Utara", vm.accountsUnder(111101).last().nama)
        // In STAND_ALONE mode the edited row is stored with is_synced 0.
        assertEquals(listOf(0), shop.db.query("SELECT is_synced FROM akun WHERE kode = '111101003'") { it.getInt(1) })

        // Deleting a header that still has accounts is refused with a toast, and the accounts stay
        // in place.
        vm.onDeleteHeader(111101)
        vm.confirmDeleteHeader()
        settle()
        assertEquals("Header masih memiliki akun", vm.state.toastMessage)
    }
}
