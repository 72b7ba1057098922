package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** "Transaksi Pembelian" with the purchase number, or "Riwayat Pembelian" in the history. */
@Composable
fun PembelianTopBarTitle(state: PembelianState) {
    Column {
        Text(
            if (state.showList) "Riwayat Pembelian" else "Transaksi Pembelian",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        if (!state.showList) {
            Text(state.beliHead.noTrx, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** Back: from the history to the form, from the form to the menu. */
@Composable
fun PembelianTopBarNavigation(state: PembelianState, viewModel: PembelianViewModel, onBack: () -> Unit) {
    IconButton(onClick = { if (state.showList) viewModel.toggleView() else onBack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
    }
}

/** The narrow layout's top-bar actions: find an item (form only) and switch form / history. */
@Composable
fun PembelianPortraitActions(onFindBarang: () -> Unit, onToggleView: () -> Unit, showList: Boolean) {
    Row {
        if (!showList) {
            IconButton(onClick = onFindBarang) {
                Icon(Icons.Default.Search, contentDescription = "Cari Barang (F5)")
            }
        }
        IconButton(onClick = onToggleView) {
            if (showList) Icon(Icons.Default.Add, contentDescription = "Input Baru", tint = MaterialTheme.colorScheme.primary)
            else Icon(Icons.Default.History, contentDescription = "Riwayat")
        }
    }
}
