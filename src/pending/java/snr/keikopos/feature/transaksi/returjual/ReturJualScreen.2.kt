package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens

// This part of the return-sales screen builds its top bar: the gradient bar, the title,
// the back or list navigation icon, and the action button with the spacer after it.
@Composable
private fun ReturJualTopBar(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBack: () -> Unit
) {
    CommonTopBarGradient {
        // The bar's container is transparent so the gradient drawn by CommonTopBarGradient shows
        // behind it.
        TopAppBar(
            title = {
                Column {
                    Text(
                        text = if (state.showList) "Riwayat Retur Jual" else "Retur Jual",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The transaction number appears only in input mode; the history list has no
                    // single current transaction to show.
                    if (!state.showList) {
                        Text(
                            text = state.returHead.noTrx,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = { 
                    if (state.showList) viewModel.toggleView()
                    else onBack() 
                }) {
                    // In list mode this icon only toggles back to the input view. onBack, which
                    // leaves the screen, is called only from input mode.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
            },
            actions = {                    
                if (state.showList) {
                    // Both buttons call toggleView; the label names the view the tap switches to,
                    // not the current one.
                    CommonCompactOutlinedButton(
                        text = "INPUT BARU",
                        onClick = { viewModel.toggleView() },
                        icon = Icons.Default.Add
                    )
                } else {
                    // The Spacer after either button keeps it off the bar's trailing edge.
                    CommonCompactOutlinedButton(
                        text = "RIWAYAT",
                        onClick = { viewModel.toggleView() },
                        icon = Icons.AutoMirrored.Filled.List
                    )
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}
