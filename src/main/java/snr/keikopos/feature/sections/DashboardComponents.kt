/*
 * Defines the dashboard's shared value types and the Compose pieces its screen is built from: menu
 * and figure cards, list rows, sortable headers, detail sheet bodies and two dialogs. The four
 * detail bodies here (transactions, profit, profit per item, stock) all pass through
 * GenericDetailContent. It supplies the header, the loading spinner, a scroll area capped at 520dp
 * and the pager, so each caller fills in only the rows. Paging state stays with the caller: the
 * sheet only reports previous and next clicks and shows the page numbers it is given. Deductions
 * are passed to formatCurrency negated, so they read as minus amounts in the same row layout as
 * the totals.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.StockModel
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

/** The labels the dashboard shares with other screens. */
data class AppStrings(
    val pelangganHutangLabel: String = "Pelanggan Berhutang",
    val cashLabel: String = "Tunai",
    val customerLabel: String = "Customer"
)

/**
 * Composables read this without a provider and get the default AppStrings() labels. Because it is
 * static, supplying a new AppStrings recomposes the whole provided subtree rather than only the
 * readers.
 */
val LocalAppStrings = staticCompositionLocalOf { AppStrings() }

/** The icons of the dashboard's menu items. */
object PosIcons {
    val People: ImageVector = Icons.Filled.People
    val Money: ImageVector = Icons.Filled.Payments
    val BarChartHorizontal: ImageVector = Icons.Filled.BarChart
}

/** One dashboard menu entry; [count] shows as a badge when above zero. */
data class MenuItem(
    val icon: ImageVector,
    val title: String,
    val count: Int = 0,
    val isSmall: Boolean = false,
    val onClick: () -> Unit = {}
)

/** The detail sheet the dashboard shows, if any. */
sealed class SelectedSheetType {
    // Generic is a plain class, so two instances compare by identity even with equal titles. The
    // other three cases are singletons and compare equal to themselves.
    class Generic(val title: String, val content: @Composable () -> Unit) : SelectedSheetType()
    data object BeliBayar : SelectedSheetType()
    data object NonTunai : SelectedSheetType()
    data object JualKredit : SelectedSheetType()
}

/** A low-stock row: item [name], its [location] and the [stock] left there. */
data class StockAlertItem(val name: String, val location: String, val stock: Double)

/** A recent sale; [status] is "Lunas" when nothing is left on credit. */
data class RecentTransactionItem(val noTrx: String, val customer: String, val total: Double, val status: String)

/** A chart bar: [barHeight] and [barWidth] are 0..1 fractions of the largest [value]. */
data class ChartItem(val label: String, val value: Double, val barHeight: Float = 0f, val barWidth: Float = 0f)

/** Profit of one item over a period: sales less HPP. */
data class LabaBarangItem(val kode: String, val nama: String, val qty: Double, val penjualan: Double, val hpp: Double) {
    /**
     * Computed on each read, and negative when HPP exceeds sales; for example penjualan 150000 and
     * hpp 100000 give 50000.
     */
    val laba: Double get() = penjualan - hpp
}

/** A dashboard menu entry as a small card. */
@Composable
fun DashboardMenuItemCard(item: MenuItem, modifier: Modifier = Modifier) {
    // The whole card is the click target, so even the default no-op onClick gives it click
    // feedback.
    Card(
        modifier = modifier.clickable(onClick = item.onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            // isSmall only shrinks the icon, from 28dp to 20dp; the text style stays the same.
            Icon(item.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(if (item.isSmall) 20.dp else 28.dp))
            Text(item.title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // A count of zero or below shows no badge at all, rather than a "0".
            if (item.count > 0) Text(item.count.toString(), fontWeight = FontWeight.Bold)
        }
    }
}

/** A figure card of the dashboard: a title, an amount and an optional note; clicking opens its detail. */
@Composable
fun DashboardFigureCard(title: String, amount: Double, modifier: Modifier = Modifier, note: String? = null, color: Color = MaterialTheme.colorScheme.primary, onClick: () -> Unit = {}) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(CommonUiDimens.spacingSm)) {
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The "Rp " prefix is added here, so formatCurrency's own output must not carry a
            // currency sign.
            Text("Rp ${formatCurrency(amount)}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = color)
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** One row of a detail list: title and subtitle on the left, the [amount] in [color] on the right. */
@Composable
fun DetailListItem(title: String, subtitle: String, amount: String, color: Color = Color.Unspecified) {
    // The weighted left column takes all the free width, which pushes the amount to the right edge
    // whatever the title's length.
    Row(Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingSm, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // Callers pass "" to get a single-line row; a blank but non-empty subtitle still takes
            // up a line.
            if (subtitle.isNotEmpty()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(amount, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = color)
    }
}

/** A column header that sorts by it: the arrow shows the direction of the active column. */
@Composable
fun SortableHeader(text: String, modifier: Modifier, isActive: Boolean, isAscending: Boolean, textAlign: TextAlign = TextAlign.Start, onClick: () -> Unit) {
    // Only TextAlign.End right-aligns the row's contents; Center and every other alignment fall
    // back to Start.
    Row(modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (textAlign == TextAlign.End) Arrangement.End else Arrangement.Start) {
        Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal, textAlign = textAlign)
        // Inactive columns show no arrow. The active one points up when ascending and down
        // otherwise.
        if (isActive) Icon(if (isAscending) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward, contentDescription = null, modifier = Modifier.size(14.dp))
    }
}

/**
 * A detail sheet's body: header with [title] and close, a spinner while [isLoading], else [content];
 * paging buttons when there is more than one page.
 */
@Composable
fun GenericDetailContent(
    title: String,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    currentPage: Int = 1,
    totalPages: Int = 1,
    onPrev: () -> Unit = {},
    onNext: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        // The page subtitle appears only with more than one page, for example "Halaman 2 dari 5".
        LocalHeaderSection(title = title, subtitle = if (totalPages > 1) "Halaman $currentPage dari $totalPages" else "", onClose = onDismiss)
        HorizontalDivider()
        if (isLoading) {
            // While loading, content is not composed at all, so it reads none of its data until
            // isLoading turns false.
            Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // The cap keeps long lists inside a 520dp scroll area, so the pager row below stays on
            // screen.
            Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())) { content() }
        }
        // The bounds are enforced only by enabling the buttons: Sebelumnya works above page 1 and
        // Berikutnya below totalPages. The caller's onPrev and onNext change the page.
        if (totalPages > 1) {
            Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                CommonCompactOutlinedButton("Sebelumnya", onPrev, enabled = currentPage > 1)
                Text("$currentPage / $totalPages")
                CommonCompactOutlinedButton("Berikutnya", onNext, enabled = currentPage < totalPages)
            }
        }
    }
}

/** Sales of a period as a list: number, time, customer and amount; a click opens the receipt. */
@Composable
fun TodayTransactionsContent(
    title: String,
    transactions: List<JualHeadModel>,
    isLoading: Boolean,
    currentPage: Int = 1,
    totalPages: Int = 1,
    onPrevPage: () -> Unit = {},
    onNextPage: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onItemClick: (JualHeadModel) -> Unit = {}
) {
    GenericDetailContent(title, isLoading, onDismiss, currentPage, totalPages, onPrevPage, onNextPage) {
        // With an empty list the message shows and the TOTAL footer below is skipped, because it
        // needs at least one row.
        if (transactions.isEmpty()) {
            Text("Belum ada transaksi", modifier = Modifier.padding(CommonUiDimens.spacingMd), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        transactions.forEach { t ->
            Box(Modifier.clickable { onItemClick(t) }) {
                DetailListItem(
                    title = t.noTrx,
                    subtitle = listOfNotNull(t.tanggal?.drop(11)?.take(5), t.namaCustomer ?: "UMUM").joinToString(" · "),
                    amount = formatCurrency(t.grandTotal),
                    color = if ((t.kredit ?: 0.0) > 0) errorSoft else successSoft
                )
            }
        }
        if (transactions.isNotEmpty()) {
            HorizontalDivider()
            // The total and count cover only the transactions passed in, so with paging they
            // describe the current page.
            DetailListItem("TOTAL", "${transactions.size} transaksi", formatCurrency(transactions.sumOf { it.grandTotal }))
        }
    }
}

/** Profit of a period: sales, HPP, gross profit, operating costs, points redeemed and net profit. */
@Composable
fun LabaDetailContent(date: DashboardModel, title: String, penukaranPoint: Double, onClose: () -> Unit) {
    // Loading is fixed to false and no page counts are passed, so this sheet never shows a spinner
    // or pager.
    GenericDetailContent("Laba $title", false, onClose) {
        // Worked example: penjualan 1,000,000 less HPP 700,000 gives laba kotor 300,000. With
        // biaya 50,000 and points 10,000 the net profit is 240,000.
        val labaKotor = date.totalPenjualan - date.totalHpp
        DetailListItem("Penjualan", "", formatCurrency(date.totalPenjualan))
        DetailListItem("HPP", "", formatCurrency(-date.totalHpp), errorSoft)
        HorizontalDivider()
        DetailListItem("Laba Kotor", "", formatCurrency(labaKotor), successSoft)
        DetailListItem("Biaya Operasional", "", formatCurrency(-date.totalBiaya), errorSoft)
        DetailListItem("Penukaran Point", "", formatCurrency(-penukaranPoint), errorSoft)
        HorizontalDivider()
        // Unlike DashboardFigures.labaHariIni and labaBulanIni, this also subtracts
        // penukaranPoint, so the two figures differ by the points redeemed.
        DetailListItem("Laba Bersih", "", formatCurrency(labaKotor - date.totalBiaya - penukaranPoint), successSoft)
    }
}

/** Items with their quantity and amount (as [StockModel.stok] and the title line) of a period. */
@Composable
fun LabaBarangDetailContent(stockList: List<StockModel>, isLoading: Boolean, title: String, onClose: () -> Unit) {
    GenericDetailContent("Laba Per Barang $title", isLoading, onClose) {
        // A null nama falls back to kode and a null lokasi to an empty subtitle. All rows render
        // at once, without paging.
        stockList.forEach { DetailListItem(it.nama ?: it.kode, it.lokasi ?: "", formatNumber(it.stok)) }
    }
}

/** Stock per item and location, paged. */
@Composable
fun StockDetailContent(
    stockList: List<StockModel>,
    isLoading: Boolean,
    currentPage: Int,
    totalPages: Int,
    onPageChange: (Int) -> Unit,
    onClose: () -> Unit
) {
    // The page callbacks report currentPage minus or plus one, and GenericDetailContent's enabled
    // checks keep that inside 1..totalPages.
    GenericDetailContent("Stok Barang", isLoading, onClose, currentPage, totalPages, { onPageChange(currentPage - 1) }, { onPageChange(currentPage + 1) }) {
        // Pages hold 100 rows cut from the full list, so page 3 drops 200 and shows rows 201 to
        // 300. totalPages from the caller must use the same size of 100, or pages past the data
        // come out empty.
        stockList.drop((currentPage - 1) * 100).take(100).forEach {
            // Zero or negative stock is highlighted in errorSoft.
            DetailListItem(it.nama ?: it.kode, "${it.kode} · ${it.lokasi ?: "-"}", formatNumber(it.stok), if (it.stok <= 0) errorSoft else Color.Unspecified)
        }
    }
}

/** A sale's receipt summary as a dialog. */
@Composable
fun ReceiptModal(saleData: JualHeadModel, namaToko: String, onDismiss: () -> Unit) {
    // Tapping outside, pressing back and pressing Tutup all call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
        title = { Text(namaToko, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
        text = {
            Column(Modifier.background(MaterialTheme.colorScheme.surface)) {
                Text("No: ${saleData.noTrx}")
                Text("Tanggal: ${saleData.tanggal ?: "-"}")
                Text("Customer: ${saleData.namaCustomer ?: "UMUM"}")
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                DetailListItem("Total", "", formatCurrency(saleData.total))
                // The discount is negated so it shows as a deduction under Total.
                DetailListItem("Diskon", "", formatCurrency(-saleData.totalDiscount))
                // PPN, Non Tunai and Kredit rows appear only when above zero, with null treated as
                // zero. Tunai always shows, even at zero.
                if ((saleData.ppn ?: 0.0) > 0) DetailListItem("PPN", "", formatCurrency(saleData.ppn ?: 0.0))
                DetailListItem("Grand Total", "", formatCurrency(saleData.grandTotal), successSoft)
                DetailListItem("Tunai", "", formatCurrency(saleData.tunai ?: 0.0))
                // The bank name, or an empty subtitle when it is null, sits under the non-cash
                // amount.
                if ((saleData.nonTunai ?: 0.0) > 0) DetailListItem("Non Tunai", saleData.bank ?: "", formatCurrency(saleData.nonTunai ?: 0.0))
                if ((saleData.kredit ?: 0.0) > 0) DetailListItem("Kredit", "", formatCurrency(saleData.kredit ?: 0.0), errorSoft)
            }
        }
    )
}

/** A notice for a feature that is not available yet. */
@Composable
fun MaintenanceDialog(onDismiss: () -> Unit) {
    // The only way out is OK or dismissal; both call onDismiss, and the dialog itself holds no
    // state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { CommonCompactButton("OK", onDismiss) },
        title = { Text("Dalam Pengembangan") },
        text = { Text("Fitur ini belum tersedia.") }
    )
}
