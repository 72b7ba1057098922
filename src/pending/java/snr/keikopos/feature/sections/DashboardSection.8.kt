package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.theme.errorSoft

// Draws the "Biaya Operasional" detail sheet and the list of operational costs inside it.
@Composable
private fun ColumnScope.biayaOperasionalSheetContent(biayaList: MutableState<List<BiayaOperasionalModel>>, isLoadingBiaya: MutableState<Boolean>, showBiayaSheet: MutableState<Boolean>) {
    // The dismiss lambda is wrapped in remember so the same instance is passed on every
    // recomposition; calling it only sets showBiayaSheet to false.
    GenericDetailContent(
        title = "Biaya Operasional",
        isLoading = isLoadingBiaya.value,
        onDismiss = remember { { showBiayaSheet.value = false } }
    ) {
        // An empty list shows a centred message in a 200dp box instead of rows.
        if (biayaList.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                Text(text = "Belum ada transaksi hari ini", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Each entry becomes one row. A null namaBiaya falls back to "Biaya" and a null noTrx
            // to an empty subtitle. Every amount is drawn in errorSoft.
            biayaList.value.forEach { biaya ->
                DetailListItem(
                    title = biaya.namaBiaya ?: "Biaya",
                    subtitle = biaya.noTrx ?: "",
                    amount = formatCurrency(biaya.jumlah),
                    amountColor = errorSoft
                )
            }
        }
    }
}
