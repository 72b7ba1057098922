/*
 * Runs two KasViewModel instances, one built with "KELUAR" and one with "MASUK", over one TestShop
 * in LOCAL_LAN mode. Both write to the kas table and are expected to upload. The first test saves
 * one entry of each kind and checks that each history holds only its own entry. The second shows
 * that validation stops a save before any row is written.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import snr.keikopos.shared.repository.OperationMode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class KasViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir, OperationMode.LOCAL_LAN) }

    @AfterEach
    fun close() = shop.close()

    @Test
    fun `cash out and cash in with a note show in their own history and upload in LOCAL_LAN`() = runBlocking {
        val keluar = KasViewModel(shop.switcher, shop.session, "KELUAR", this)
        val masuk = KasViewModel(shop.switcher, shop.session, "MASUK", this)
        settle()

        keluar.onJumlahChanged(25_000.0)
        keluar.onKeteranganChanged("Beli galon")
        keluar.saveTransaction()
        masuk.onJumlahChanged(100_000.0)
        masuk.onKeteranganChanged("Modal kembalian")
        masuk.saveTransaction()
        settle()

        assertEquals("Kas Keluar berhasil disimpan", keluar.state.toastMessage)
        assertEquals(listOf("Beli galon"), keluar.state.historyList.map { it.keterangan })
        assertEquals(listOf("Modal kembalian"), masuk.state.historyList.map { it.keterangan })
        assertEquals(100_000.0, masuk.state.totalSum)
        // Both rows carry is_synced = 1, so in LOCAL_LAN both saves reached the upload.
        assertEquals(listOf(1, 1), shop.db.query("SELECT is_synced FROM kas") { it.getInt(1) })
    }

    @Test
    fun `an empty amount or note is refused with the code's message`() = runBlocking {
        val vm = KasViewModel(shop.switcher, shop.session, "KELUAR", this)
        vm.onKeteranganChanged("Parkir")
        vm.saveTransaction()
        // The amount is checked before the note. The message is read without settle(), so this
        // check runs before any coroutine.
        assertEquals("Jumlah harus diisi", vm.state.toastMessage)
        vm.onJumlahChanged(5_000.0)
        // A note of only a space counts as empty and is refused like a missing one.
        vm.onKeteranganChanged(" ")
        vm.saveTransaction()
        settle()
        assertEquals("Keterangan harus diisi", vm.state.toastMessage)
        assertEquals(0, shop.db.query("SELECT COUNT(*) FROM kas") { it.getInt(1) }.single())
    }
}
