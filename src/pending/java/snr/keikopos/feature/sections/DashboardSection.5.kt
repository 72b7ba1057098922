package snr.keikopos.feature.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.SupplierModel
import snr.keikopos.theme.errorSoft

fun hutangNextPage(hutangTotalPages: Int, hutangPage: MutableIntState) {
    // The page only advances while below hutangTotalPages, so it never passes the last page.
    if (hutangPage.intValue < hutangTotalPages) hutangPage.intValue++
}

// Hutang (supplier debt) detail content: sortable headers, a paged and sorted
// list of suppliers, and a total footer.
@Composable
fun ColumnScope.hutangDetailContent(
    hutangSupplierList: List<SupplierModel>,
    hutangPage: Int
) {
    var sortColumn by remember { mutableStateOf("Saldo") }
    var sortAscending by remember { mutableStateOf(false) }

    val sortedList = remember(hutangSupplierList, sortColumn, sortAscending) {
        // A null saldo sorts as zero. Any unknown column sorts by kode.
        val comparator: Comparator<SupplierModel> = when (sortColumn) {
            "Nama" -> compareBy { it.nama }
            "Saldo" -> compareBy { it.saldo ?: 0.0 }
            else -> compareBy { it.kode }
        }
        if (sortAscending) hutangSupplierList.sortedWith(comparator)
        else hutangSupplierList.sortedWith(comparator.reversed())
    }
    // Pages of 100 suppliers each
    val displayedHutang = remember(hutangPage, sortedList) {
        // Pages are 1-based. Page 3 drops the first 200 and shows up to 100 more. A page past the
        // end gives an empty list, not an error.
        sortedList.drop((hutangPage - 1) * 100).take(100)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        SortableHeader(
            text = "Nama Supplier",
            modifier = Modifier.weight(1f),
            isActive = sortColumn == "Nama",
            isAscending = sortAscending,
            onClick = {
                if (sortColumn == "Nama") sortAscending = !sortAscending
                else {
                    sortColumn = "Nama"; sortAscending = true
                }
            }
        )
        SortableHeader(
            text = "Saldo",
            modifier = Modifier.weight(1f),
            isActive = sortColumn == "Saldo",
            isAscending = sortAscending,
            align = TextAlign.End,
            onClick = {
                if (sortColumn == "Saldo") sortAscending = !sortAscending
                else {
                    // Switching to Saldo starts descending, so the largest debts come first,
                    // matching the initial state. Switching to Nama starts ascending instead.
                    sortColumn = "Saldo"; sortAscending = false
                }
            }
        )
    }

    displayedHutang.forEach {
        DetailListItem(
            title = it.nama.takeIf { n -> !n.isNullOrBlank() } ?: it.kode,
            subtitle = it.alamat ?: "No Address",
            value = formatCurrency(it.saldo),
            color = errorSoft
        )
    }
    HorizontalDivider()
    // The count and total cover the whole supplier list, not just the page shown. A null saldo
    // counts as zero.
    DetailListItem(
        title = "TOTAL",
        subtitle = "${hutangSupplierList.size} Supplier",
        value = formatCurrency(hutangSupplierList.sumOf { it.saldo?: 0.0 }),
        color = errorSoft
    )
}
