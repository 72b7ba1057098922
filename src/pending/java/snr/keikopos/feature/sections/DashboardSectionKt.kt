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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.collections.drop
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.CustomerModel
import snr.keikopos.theme.errorSoft

// Piutang (receivables) content column: a sortable header row, the current page of
// customers and a total line.
class DashboardSectionKt {
    @Composable
    private fun ColumnScope.DashboardPiutangContent(
        piutangCustomerList: MutableState<List<CustomerModel>>,
        piutangPage: MutableIntState,
    ) {
        val piutangCustomers by piutangCustomerList
        var sortColumn by remember { mutableStateOf("Saldo") }
        var sortAscending by remember { mutableStateOf(false) }

        // Sorted again only when the list or the sort settings change
        val sortedCustomers = remember(piutangCustomers, sortColumn, sortAscending) {
            val comparator = when (sortColumn) {
                "Nama" -> compareBy<CustomerModel, String>(String.CASE_INSENSITIVE_ORDER) { it.nama }
                "Saldo" -> compareBy<CustomerModel> { it.saldo ?: 0.0 }
                else -> compareBy<CustomerModel> { 0.0 }
            }
            // Descending reverses the comparator rather than the result, and the sort is stable,
            // so equal keys keep their list order either way.
            if (sortAscending) piutangCustomers.sortedWith(comparator) else piutangCustomers.sortedWith(comparator.reversed())
        }

        // Pages of 100 customers, page numbers start at 1
        val displayedCustomers = remember(piutangPage.intValue, sortedCustomers) {
            // Page must be at least 1, since drop rejects a negative count. Page 3 skips 200 and
            // shows items 201 to 300; a page past the end shows nothing.
            sortedCustomers.drop((piutangPage.intValue - 1) * 100).take(100)
        }

        Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            // Clicking the active column flips direction; switching to Nama starts ascending.
            SortableHeader("Nama Customer", Modifier.weight(1f), sortColumn == "Nama", sortAscending) { if (sortColumn == "Nama") sortAscending = !sortAscending else { sortColumn = "Nama"; sortAscending = true } }
            // Switching to Saldo starts descending, so the largest balances come first.
            SortableHeader("Saldo", Modifier.weight(1f), sortColumn == "Saldo", sortAscending, textAlign = TextAlign.End) { if (sortColumn == "Saldo") sortAscending = !sortAscending else { sortColumn = "Saldo"; sortAscending = false } }
        }

        // A blank name falls back to the customer code.
        displayedCustomers.forEach { customer ->
            DetailListItem(title = customer.nama.ifBlank { customer.kode }, subtitle = customer.alamat ?: "No Address", trailing = formatCurrency(customer.saldo), trailingColor = errorSoft)
        }

        HorizontalDivider()
        // Sums the whole list, not just the shown page, with a null saldo counted as 0.
        val totalSaldo = piutangCustomers.sumOf { it.saldo ?: 0.0 }
        DetailListItem(title = "TOTAL", subtitle = "${piutangCustomers.size} Customer", trailing = formatCurrency(totalSaldo), trailingColor = errorSoft)

    }
}
