package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles the Enter key on the void-reason dialog: confirms the void when a
 * reason of at least three characters has been entered. Returns true if consumed.
 */
internal class VoidKeyEventHandler(
    private val state: PenjualanState,
    private val viewModel: PenjualanViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so a single press cannot confirm twice through its key-up.
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            if (state.voidReason.length >= 3) {
                viewModel.confirmVoid()
            }
            // Enter is consumed even when the reason is too short, so it never reaches other
            // handlers.
            return true
        }
        return false
    }
}
