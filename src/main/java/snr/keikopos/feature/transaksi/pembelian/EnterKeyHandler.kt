package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterKeyHandler(private val viewModel: PembelianViewModel) : (KeyEvent) -> Boolean {
    // Pressing Enter looks up the typed item code; the event is consumed only then.
    override fun invoke(p1: KeyEvent): Boolean {
        // Only KeyDown counts, so one Enter press runs one lookup and the matching KeyUp passes
        // through.
        if (p1.type == KeyEventType.KeyDown && p1.key == Key.Enter) {
            viewModel.checkBarang()
            return true
        }
        // Other keys return false and stay unconsumed for normal handling.
        return false
    }
}
