package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService

// Provides the sale view model, remembered across recompositions and rebuilt when its
// repository switcher or session changes.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    // Read these here, outside remember, because the remember block cannot read composition
    // locals.
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // A new ReceiptService is created only with each new view model, not on every recomposition.
    return remember(rs, sm) { PenjualanViewModel(rs, sm, ReceiptService()) }
}
