package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonUiDimens

/**
 * The caller does the filtering: the list is drawn exactly as given, and searchQuery and
 * dateFilter are only displayed and reported back through the callbacks.
 */
@Composable
fun TransferStockHistoryList(
    historyList: List<TransferHeader>,
    historyDetails: Map<String, List<TransferLine>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    dateFilter: String,
    onDateFilterChange: (String) -> Unit,
    onExpand: (TransferHeader) -> Unit,
    onEdit: (TransferHeader) -> Unit,
    onDelete: (TransferHeader) -> Unit,
    onUndelete: (TransferHeader) -> Unit,
    onReprint: (TransferHeader) -> Unit,
    modifier: Modifier = Modifier
) {
    var expandedItemId by remember { mutableStateOf<String?>(null) } // Only one item expanded at a time
    // These labels are the exact values passed to onDateFilterChange, so the caller's date
    // filtering must compare against the same strings.
    val dateOptions = listOf("Hari Ini", "7 Hari Terakhir", "30 Hari Terakhir", "Semua")

    Surface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(CommonUiDimens.spacingMd)
        ) {
            Text(
                text = "Riwayat Transfer",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // Equal weights split the row width evenly between the search field and the period
            // dropdown.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CommonCompactOutlinedInput(
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    label = "Cari NoTrx/Lokasi",
                    modifier = Modifier.weight(1f)
                )
                CommonExposedDropdown(
                    selectedValue = dateFilter,
                    label = "Periode",
                    options = dateOptions,
                    onValueChange = onDateFilterChange,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            HorizontalDivider()
            LazyColumn(
                modifier = Modifier.fillMaxSize()
            ) {
                items(historyList) { header ->
                    val details = historyDetails[header.id] ?: emptyList()
                    // While expandedItemId is null, no card matches, so every card starts
                    // collapsed.
                    val isExpanded = expandedItemId == header.id
                    StockTransferHistoryCard(
                        header = header,
                        details = details,
                        isExpanded = isExpanded,
                        onExpand = { onExpand(header) },
                        onReprint = { onReprint(header) },
                        onEdit = { onEdit(header) },
                        onUndelete = { onUndelete(header) },
                        onDelete = { onDelete(header) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The placeholder is a LazyColumn item rather than a separate branch, so it sits
                // under the divider in the same scroll area. It appears only when historyList is
                // empty.
                if (historyList.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(CommonUiDimens.spacingMd),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("Belum ada riwayat transfer stock", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
