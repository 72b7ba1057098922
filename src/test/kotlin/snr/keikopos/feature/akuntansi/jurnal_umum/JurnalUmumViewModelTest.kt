/*
 * Tests manual journal entry. The view model collects lines, saves them and reports the outcome
 * through a toast and its history, while jurnalError, the rule check behind the refusal messages,
 * is tested alone. The view model tests settle after construction and after each save, so state is
 * read only once loads and saves have finished.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.TestShop
import snr.keikopos.feature.settle
import snr.keikopos.models.JurnalModel
import snr.keikopos.shared.repository.jurnalError
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JurnalUmumViewModelTest {
    @TempDir
    lateinit var dir: File
    private val shop by lazy { TestShop(dir) }

    @AfterEach
    fun close() = shop.close()

    private fun JurnalUmumViewModel.write(kas: Double, modal: Double) {
        onKeteranganChanged("Setoran modal")
        onLineAkun(0, state.akunList.single { it.kode == "111101001" })
        onLineDebet(0, kas)
        onLineAkun(1, state.akunList.single { it.kode == "311101001" })
        onLineKredit(1, modal)
    }

    @Test
    fun `a balanced manual journal is posted and an unbalanced one refused with the code's message`() = runBlocking {
        val vm = JurnalUmumViewModel(shop.switcher, shop.session, this)
        settle()

        // 1.000.000 debit against 900.000 credit does not balance, so nothing reaches the history.
        vm.write(kas = 1_000_000.0, modal = 900_000.0)
        vm.saveJurnal()
        settle()
        assertEquals("Jurnal tidak seimbang: total debet harus sama dengan total kredit", vm.state.toastMessage)
        assertTrue(vm.state.history.isEmpty())

        // Only the credit is changed: the rest of the refused form is still in place, so the same
        // entry now saves.
        vm.onLineKredit(1, 1_000_000.0)
        vm.saveJurnal()
        settle()
        assertEquals("Jurnal berhasil disimpan", vm.state.toastMessage)
        val entry = vm.state.history.single()
        assertEquals(listOf("111101001" to 1_000_000.0, "311101001" to -1_000_000.0), entry.lines.map { it.kodeAkun to it.debet - it.kredit })
    }

    @Test
    fun `an edited entry's note is saved on every line`() = runBlocking {
        val vm = JurnalUmumViewModel(shop.switcher, shop.session, this)
        settle()
        vm.write(kas = 500_000.0, modal = 500_000.0)
        vm.saveJurnal()
        settle()

        // Editing loads the saved entry back into the form, so saving replaces it and the history
        // still holds a single entry.
        vm.editJurnal(vm.state.history.single())
        vm.onKeteranganChanged("Setoran modal awal")
        vm.saveJurnal()
        settle()
        assertEquals(listOf("Setoran modal awal", "Setoran modal awal"), vm.state.history.single().lines.map { it.keterangan })
    }

    @Test
    fun `a journal needs two lines or more, each with an account and one side, and debits equal to credits`() {
        val kas = JurnalModel(kodeAkun = "111101001", debet = 100.0)
        val modal = JurnalModel(kodeAkun = "311101001", kredit = 100.0)
        assertNull(jurnalError(listOf(kas, modal)))
        assertEquals("Jurnal minimal 2 baris", jurnalError(listOf(kas)))
        assertEquals("Akun pada setiap baris harus diisi", jurnalError(listOf(kas, modal.copy(kodeAkun = ""))))
        // The line with both a debit and a credit is the one named, even though the totals (100
        // against 300) also differ, so the per-line rule is reported before the balance rule.
        assertEquals("Setiap baris harus diisi debet atau kredit", jurnalError(listOf(kas.copy(kredit = 100.0), modal, modal)))
        assertEquals("Jurnal tidak seimbang: total debet harus sama dengan total kredit", jurnalError(listOf(kas, modal.copy(kredit = 99.0))))
    }
}
