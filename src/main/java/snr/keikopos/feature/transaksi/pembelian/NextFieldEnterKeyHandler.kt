/*
 * Drives Enter navigation across a column of multi-price fields: each field's handler knows its
 * own index and moves focus to the following field, while the last field saves the item with the
 * parsed main selling price and all current multi-price rows, then resets the shared initialized
 * flag to false.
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

internal class NextFieldEnterKeyHandler(
    private val idx: Int,
    private val multiFocusRequesters: List<FocusRequester>,
    private val viewModel: PembelianViewModel,
    private val multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    private val initialized: MutableState<Boolean>,
    private val mainHargaJual: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return if (
            event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            // Move to the next price field, or save when this is the last one
            if (idx < multiFocusRequesters.size - 1) {
                multiFocusRequesters[idx + 1].requestFocus()
            } else {
                val hargaUtama = mainHargaJual.value.toDoubleLocale()
                viewModel.executeUpdateBarang(
                    hargaUtama = hargaUtama,
                    multiPriceList = multiPriceList.toList()
                )
                initialized.value = false
            }
            // Enter is consumed in both branches.
            true
        } else {
            false
        }
    }
}
