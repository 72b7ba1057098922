/*
 * Renders the purchase history panel: a filter row, optional custom dates, three sums and a lazy
 * list of rows. The panel only displays data and reports events. The caller owns the items,
 * filters, sums and the loaded lines in expandedNota, while the panel holds only the id of the
 * open row. HistoryRow builds a toggle for each row that writes that id and calls onLoadDetails
 * when opening. The lines appear once the caller puts them in expandedNota under the row's noTrx.
 * compact swaps in the smaller icons and the Alt click handlers.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Saved purchases with their filters (period, custom dates, search) and sums. A row opens to show
 * its lines ([onLoadDetails] fetches them into [expandedNota]); a deleted row is struck through
 * and offers restore instead of edit and delete.
 */
@Composable
fun PembelianHistoryList(
    items: List<BeliHeadModel>,
    modifier: Modifier = Modifier,
    onEditClick: ((BeliHeadModel) -> Unit)?,
    onDeleteClick: ((BeliHeadModel) -> Unit)?,
    onUndeleteClick: ((BeliHeadModel) -> Unit)? = null,
    dateRange: String,
    dateRangeOptions: List<String>,
    onDateRangeSelect: (String) -> Unit,
    startDate: String,
    endDate: String,
    onStartDateSelect: (String) -> Unit,
    onEndDateSelect: (String) -> Unit,
    searchTerm: String,
    onSearchTermChange: (String) -> Unit,
    onRefreshClick: () -> Unit,
    expandedNota: Map<String, List<BeliDetailModel>>,
    onLoadDetails: (BeliHeadModel) -> Unit,
    totalSum: Double,
    bayarSum: Double,
    sisaSum: Double,
    compact: Boolean = false
) {
    // One remembered id serves the whole list, so opening a row closes the previous one. The id
    // survives recomposition but not leaving the composition.
    val expandedId = remember { mutableStateOf<String?>(null) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            // Changes go straight to onSearchTermChange, and this panel does not filter items
            // itself.
            CommonCompactOutlinedInput(
                value = searchTerm,
                onValueChange = onSearchTermChange,
                label = "Cari no. transaksi / supplier",
                modifier = Modifier.weight(1f),
                leadingIcon = if (compact) PembelianHistoryIcons.compactSearchIcon
                else PembelianHistoryIcons.searchIcon
            )
            CommonExposedDropdown(
                selectedValue = dateRange,
                label = "Periode",
                options = dateRangeOptions,
                onValueChange = onDateRangeSelect,
                modifier = Modifier.width(150.dp)
            )
            // Refresh only calls onRefreshClick; what gets reloaded is up to the caller.
            CommonIconButton(Icons.Default.Refresh, onClick = onRefreshClick, contentDescription = "Muat ulang")
        }
        // The exact label "Custom" must be one of dateRangeOptions, or the date pickers never
        // appear.
        if (dateRange == "Custom") {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CommonInputDate(startDate, onStartDateSelect, "Dari", Modifier.weight(1f))
                CommonInputDate(endDate, onEndDateSelect, "Sampai", Modifier.weight(1f))
            }
        }
        // The three sums are shown as passed in; nothing here adds up the rows.
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            HistorySum("Total", totalSum, Modifier.weight(1f))
            HistorySum("Dibayar", bayarSum, Modifier.weight(1f))
            HistorySum("Hutang", sisaSum, Modifier.weight(1f))
        }
        // weight(1f) gives the list all the height left after the filters and sums.
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The empty message sits above an empty LazyColumn inside the same card.
            if (items.isEmpty()) {
                Text("Tidak ada transaksi", modifier = Modifier.padding(CommonUiDimens.spacingMd), color = MaterialTheme.colorScheme.outline)
            }
            LazyColumn(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                // Keying by noTrx keeps each row's state tied to its transaction when the list
                // changes. noTrx values must be unique, or the lazy list throws.
                items(items, key = { it.noTrx }) { item ->
                    HistoryRow(item, expandedId, expandedNota[item.noTrx], onLoadDetails, onEditClick, onDeleteClick, onUndeleteClick, compact)
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * One labelled currency figure. Each of the three takes an equal share of the row width.
 */
@Composable
private fun HistorySum(label: String, value: Double, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(formatCurrency(value), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one purchase: a header with number, badges, supplier, dates and total, then the buttons,
 * and below them the lines when this row is the open one.
 */
@Composable
private fun HistoryRow(
    item: BeliHeadModel,
    expandedId: MutableState<String?>,
    details: List<BeliDetailModel>?,
    onExpand: (BeliHeadModel) -> Unit,
    onEdit: ((BeliHeadModel) -> Unit)?,
    onDelete: ((BeliHeadModel) -> Unit)?,
    onUndelete: ((BeliHeadModel) -> Unit)?,
    compact: Boolean
) {
    // The open state is derived from the shared id on each composition and is never stored per
    // row.
    val isExpanded = expandedId.value == item.noTrx
    // Clicks on the whole row and on the indicator button share this toggle, so both open and
    // close the row the same way.
    val toggle = if (compact) CompactExpandToggle(isExpanded, item.noTrx, onExpand, item, expandedId)
    else ExpandToggle(isExpanded, item.noTrx, onExpand, item, expandedId)
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        item.noTrx,
                        color = if (item.isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        textDecoration = if (item.isDeleted) TextDecoration.LineThrough else null
                    )
                    if (item.isDeleted) BadgeBox(text = "DELETED", color = MaterialTheme.colorScheme.error)
                    // A null kredit counts as 0, so only a positive credit amount shows the KREDIT
                    // badge.
                    if ((item.kredit ?: 0.0) > 0.0) BadgeBox(text = "KREDIT", color = MaterialTheme.colorScheme.tertiary)
                }
                Text(item.namaSupplier ?: "-", style = MaterialTheme.typography.bodyMedium)
                // The due date is appended only when jatuhTempo is set.
                Text(
                    formatDateTimeString(item.tanggal ?: "") + (item.jatuhTempo?.let { " · jatuh tempo ${formatDateTimeString(it)}" } ?: ""),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(formatCurrency(item.total), fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 8.dp))
            IconButton(onClick = toggle, modifier = Modifier.size(32.dp)) {
                // The indicator is built from isExpanded and invoked at once, so it follows the
                // open state on each composition.
                if (compact) VisibilityIconSmall(isExpanded)() else VisibilityIconLarge(isExpanded)()
            }
            // A deleted row offers only restore. Edit and delete appear only on rows that are not
            // deleted.
            if (item.isDeleted) {
                // compact picks the Alt handler variant, and both variants receive the nullable
                // callback and the row item.
                IconButton(onClick = if (compact) UndeleteClickAlt(onUndelete, item) else UndeleteClick(onUndelete, item), modifier = Modifier.size(32.dp)) {
                    if (compact) PembelianHistoryIcons.compactUndeleteIcon()
                    else PembelianHistoryIcons.undeleteIcon()
                }
            } else {
                IconButton(onClick = if (compact) EditClickAlt(onEdit, item) else EditClick(onEdit, item), modifier = Modifier.size(32.dp)) {
                    if (compact) PembelianHistoryIcons.compactEditIcon()
                    else PembelianHistoryIcons.editIcon()
                }
                IconButton(onClick = if (compact) DeleteClickAlt(onDelete, item) else DeleteClick(onDelete, item), modifier = Modifier.size(32.dp)) {
                    if (compact) PembelianHistoryIcons.compactDeleteIcon()
                    else PembelianHistoryIcons.deleteIcon()
                }
            }
        }
        // The lines panel is composed only while this row is open, so closed rows draw no details.
        if (isExpanded) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                shape = RoundedCornerShape(bottomEnd = CommonUiDimens.cornerSm, bottomStart = CommonUiDimens.cornerSm),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).padding(start = 16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text("Barang", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text("Qty", modifier = Modifier.width(80.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        Text("HPP", modifier = Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        Text("Jumlah", modifier = Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    // Null and empty both show the loading text, so lines not yet fetched and a
                    // purchase with no lines look the same.
                    if (details.isNullOrEmpty()) {
                        Text("Memuat...", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        details.forEach { d ->
                            val konversi = d.konversi ?: 1.0
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(d.namaBarang.orEmpty(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                // The unit label falls back to satuan when satuan2 is null.
                                Text("${formatNumber((d.qty ?: 0.0) / konversi)} ${d.satuan2 ?: d.satuan.orEmpty()}", modifier = Modifier.width(80.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.End)
                                Text(formatCurrency((d.hpp ?: 0.0) * konversi), modifier = Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.End)
                                // Jumlah is totalNet as stored, not qty times hpp worked out
                                // again.
                                Text(formatCurrency(d.totalNet ?: 0.0), modifier = Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                            }
                        }
                        // Adds a small gap after the last line; the loading text gets none.
                        Spacer(Modifier.size(4.dp))
                    }
                }
            }
        }
    }
}
