/*
 * Draws the sales history list with its filter bar, and the cart table. Row callbacks pass the
 * row's index in the list they were given, not the transaction number, so the caller must look it
 * up in that same list. Detail lines come from a map keyed by noTrx, which the caller fills when
 * onLoadDetail is called. At most one history row is open at a time; that choice is kept locally
 * by noTrx. In both tables a line's amount is SubTotal minus SubDiscount, with null counted as
 * zero.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

private val icons = PenjualanComponentIcons

/**
 * The sales of the chosen period, newest first. A row opens its lines; its buttons reprint, edit,
 * delete (void) or bring back a deleted sale; clicking the number takes the sale into a new cart.
 */
@Composable
fun PenjualanHistoryList(
    historyList: List<JualHeadModel>,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onDelete: (Int) -> Unit,
    onReprint: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onSourceChange: (Boolean) -> Unit,
    isServer: Boolean,
    dateFilter: String,
    dateOptions: List<String>,
    onDateFilterChange: (String) -> Unit,
    startDate: String,
    endDate: String,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    searchCategory: String,
    onSearchCategoryChange: (String) -> Unit,
    searchCategories: List<String>,
    details: Map<String, List<JualDetailModel>>,
    onLoadDetail: (String) -> Unit,
    onUndelete: (Int) -> Unit = {},
) {
    // Holds the noTrx of the open row, or null. Keying it by noTrx keeps the right row open when
    // the list order changes. remember keeps it across recompositions but not after the list
    // leaves composition.
    var expanded by remember { mutableStateOf<String?>(null) }
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Riwayat Penjualan (F1)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The chips only show isServer and report a click; the caller must switch the source
            // and pass in the new list.
            FilterChip(selected = !isServer, onClick = { onSourceChange(false) }, label = { Text("Lokal") })
            FilterChip(selected = isServer, onClick = { onSourceChange(true) }, label = { Text("Server") }, modifier = Modifier.padding(start = 4.dp))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Tutup") }
        }
        // The arguments are positional, in HistoryFilterBar's parameter order; many are Strings,
        // so swapping two of them still compiles.
        HistoryFilterBar(
            dateFilter, dateOptions, onDateFilterChange, startDate, endDate, onStartDateChange, onEndDateChange,
            searchQuery, onSearchQueryChange, searchCategory, onSearchCategoryChange, searchCategories
        )
        // The empty message sits above the LazyColumn, which is still laid out with no items.
        if (historyList.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Belum ada transaksi", color = MaterialTheme.colorScheme.outline)
            }
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // LazyColumn keys must be unique, so each noTrx may appear only once in historyList.
            itemsIndexed(historyList, key = { _, h -> h.noTrx }) { index, head ->
                val open = expanded == head.noTrx
                Surface(tonalElevation = 1.dp, shape = MaterialTheme.shapes.small) {
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Opening a row closes any other, because only one noTrx is held.
                            // onLoadDetail runs every time a row opens, even when its lines are
                            // already in details.
                            IconButton(onClick = {
                                expanded = if (open) null else head.noTrx
                                if (!open) onLoadDetail(head.noTrx)
                            }) { Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, "Detail") }
                            // Deleted sales cannot be taken into a cart; their number is not
                            // clickable.
                            Column(Modifier.weight(1f).clickable(enabled = !head.isDeleted) { onSelect(index) }) {
                                Text(
                                    head.noTrx, fontWeight = FontWeight.SemiBold,
                                    textDecoration = if (head.isDeleted) TextDecoration.LineThrough else null
                                )
                                Text(
                                    "${head.tanggal.orEmpty()} · ${head.namaCustomer ?: "UMUM"}" + if (head.isDeleted) " · Dihapus" else "",
                                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline
                                )
                            }
                            Text(formatCurrency(head.grandTotal), fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
                            // Reprint is offered for both deleted and live sales.
                            IconButton(onClick = { onReprint(index) }, content = icons.reprintSaleIcon)
                            // Deleted rows offer only undelete in place of edit and delete.
                            // onUndelete does nothing unless the caller supplies it.
                            if (head.isDeleted) {
                                IconButton(onClick = { onUndelete(index) }, content = icons.undeleteSaleIcon)
                            } else {
                                IconButton(onClick = { onEdit(index) }, content = icons.editSaleIcon)
                                IconButton(onClick = { onDelete(index) }, content = icons.deleteSaleIcon)
                            }
                        }
                        if (open) {
                            HorizontalDivider()
                            // Null means the lines are not loaded yet, so "Memuat..." shows. An
                            // empty list shows neither that text nor any lines.
                            val lines = details[head.noTrx]
                            if (lines == null) Text("Memuat...", style = MaterialTheme.typography.bodySmall)
                            lines?.forEach { d ->
                                Row(Modifier.fillMaxWidth().padding(start = 48.dp, top = 2.dp)) {
                                    Text("${formatInputNumber(d.qty)} ${d.satuan.orEmpty()} ${d.namaBarang.orEmpty()}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // For example, SubTotal 50000 and SubDiscount 5000 show 45000;
                                    // a missing value counts as 0.
                                    Text(formatCurrency((d.SubTotal ?: 0.0) - (d.SubDiscount ?: 0.0)))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Period, search category and search text, shared by the history and the pending list. */
@Composable
internal fun HistoryFilterBar(
    dateFilter: String,
    dateOptions: List<String>,
    onDateFilterChange: (String) -> Unit,
    startDate: String,
    endDate: String,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    searchCategory: String,
    onSearchCategoryChange: (String) -> Unit,
    searchCategories: List<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonExposedDropdown(dateFilter, "Periode", dateOptions, onDateFilterChange, Modifier.weight(1f))
            CommonExposedDropdown(searchCategory, "Cari berdasarkan", searchCategories, onSearchCategoryChange, Modifier.weight(1f))
        }
        // The date fields appear only for the exact option "Custom"; any other period hides
        // startDate and endDate here.
        if (dateFilter == "Custom") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CommonInputDate(startDate, onStartDateChange, "Dari", Modifier.weight(1f))
                CommonInputDate(endDate, onEndDateChange, "Sampai", Modifier.weight(1f))
            }
        }
        // The label includes the current search category, so it changes whenever the category
        // dropdown changes.
        CommonCompactOutlinedInput(
            value = searchQuery, onValueChange = onSearchQueryChange, label = "Cari $searchCategory",
            modifier = Modifier.fillMaxWidth(), leadingIcon = icons.historySearchIcon
        )
    }
}

/** The cart: one row per line, newest on top; a row's buttons edit or remove it. */
@Composable
fun PenjualanCartTable(
    items: List<JualDetailModel>,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        // The header widths (80, 96, 80, 110 and an 88 spacer for the two icon buttons) must match
        // the widths in each row, or the columns drift apart.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            val style = MaterialTheme.typography.labelMedium
            Text("Barang", style = style, modifier = Modifier.weight(1f))
            Text("Qty", style = style, modifier = Modifier.width(80.dp))
            Text("Harga", style = style, modifier = Modifier.width(96.dp))
            Text("Diskon", style = style, modifier = Modifier.width(80.dp))
            Text("Jumlah", style = style, modifier = Modifier.width(110.dp))
            Box(Modifier.width(88.dp))
        }
        HorizontalDivider()
        if (items.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline)
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // A line with a blank id is keyed by its position. Its key shifts when lines above it
            // are added or removed, and Compose then treats it as a new item.
            itemsIndexed(items, key = { i, d -> d.id.ifBlank { "$i" } }) { index, d ->
                Row(
                    Modifier.fillMaxWidth().clickable { onEdit(index) }.padding(horizontal = 8.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // When the name is null, the code is shown instead, or an empty text when
                        // the code is null too.
                        Text(d.namaBarang ?: d.kodeBarang.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                        Text(
                            d.kodeBarang.orEmpty() + if (d.Bkp == 1) " · BKP" else "",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline
                        )
                    }
                    Text("${formatInputNumber(d.qty)} ${d.satuan.orEmpty()}", Modifier.width(80.dp))
                    Text(formatCurrency(d.harga), Modifier.width(96.dp))
                    Text(formatCurrency(d.SubDiscount ?: 0.0), Modifier.width(80.dp))
                    // The net line amount, e.g. SubTotal 20000 minus SubDiscount 2000 shows 18000;
                    // the Diskon column shows that 2000.
                    Text(formatCurrency((d.SubTotal ?: 0.0) - (d.SubDiscount ?: 0.0)), Modifier.width(110.dp), fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = { onEdit(index) }, content = icons.editCartItemIcon)
                    IconButton(onClick = { onRemove(index) }, content = icons.removeCartItemIcon)
                }
                HorizontalDivider()
            }
        }
    }
}
