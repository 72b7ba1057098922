/*
 * Handles Enter on the main selling price field: when extra price fields exist it moves focus to
 * the first of them, otherwise it saves the item at once through executeUpdateBarang, passing the
 * view model, the parsed main price and the current multi-price rows, then resets the shared
 * initialized flag to false.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

internal class EnterKeyHandler(
    private val multiFocusRequesters: List<FocusRequester>,
    private val viewModel: PembelianViewModel,
    private val multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    private val initialized: MutableState<Boolean>,
    private val mainHargaJual: MutableState<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (
            event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            // Jump to the first extra price field, or save directly when there is none
            if (multiFocusRequesters.isNotEmpty()) {
                multiFocusRequesters[0].requestFocus()
            } else {
                val hargaUtama = mainHargaJual.value.toDoubleLocale()
                executeUpdateBarang(
                    viewModel = viewModel,
                    hargaUtama = hargaUtama,
                    multiPriceList = multiPriceList.toList()
                )
                // Resetting initialized after saving matches the last-field path of
                // NextFieldEnterKeyHandler.
                initialized.value = false
            }
            // Returning true consumes Enter; key-up events and other keys return false so they
            // pass on.
            return true
        }
        return false
    }
}
