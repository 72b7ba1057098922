package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonUiDimens

// Row of action buttons that toggles between the purchase input and the history list.
@Composable
fun PembelianLandscapeActions(state: PembelianState, viewModel: PembelianViewModel) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both branches call toggleView, so the label names the view a tap switches to: the
        // history list offers a new input, and the input screen offers the history.
        if (state.showList) {
             CommonCompactOutlinedButton("INPUT BARU", onClick = { viewModel.toggleView() }, icon = Icons.Default.Add)
        } else {
            CommonCompactOutlinedButton("RIWAYAT", onClick = { viewModel.toggleView() }, icon = Icons.AutoMirrored.Filled.List)
        }
        // Adds a small gap after the button at the row's end.
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
    }
}
