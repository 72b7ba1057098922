/*
 * Builds the desktop dashboard of a point-of-sale program. It loads one set of figures for a
 * chosen cashier and copies them into Compose state holders, then draws figure cards that open
 * side sheets with paged, sortable lists. DashboardSection owns all of that state, and the private
 * composables and helpers get the MutableState holders themselves, so opening, closing and paging
 * a sheet means writing to a shared holder. On first launch the cashier is resolved first; once it
 * is set, refreshData loads the figures on the IO dispatcher and six separate loaders fill today's
 * credit, payment, non-cash and purchase lists. All paging in the file uses 1-based page numbers
 * and 100 rows per page.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHost
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonTopAppBar
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableDoubleStateOf
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import snr.keikopos.util.logToFile
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.data.AppSettingService
import snr.keikopos.models.UsersModel
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import androidx.compose.runtime.collectAsState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.StockModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.theme.accentPeach
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

// Private state getters and setters used by the dashboard's lambdas.

private fun getPiutangSortColumn(sortColumnState: MutableState<String>): String { return sortColumnState.value }
/**
 * Each getter or setter pair works on the one holder passed in. Reading the value inside a
 * composable subscribes that composable, so a later write through the matching setter makes it
 * recompose.
 */
private fun setPiutangSortColumn(sortColumnState: MutableState<String>, value: String) { sortColumnState.value = value }
private fun getPiutangSortAscending(sortAscendingState: MutableState<Boolean>): Boolean { return sortAscendingState.value }
private fun setPiutangSortAscending(sortAscendingState: MutableState<Boolean>, value: Boolean) { sortAscendingState.value = value }
private fun getHutangSortColumn(sortColumnState: MutableState<String>): String { return sortColumnState.value }
private fun setHutangSortColumn(sortColumnState: MutableState<String>, value: String) { sortColumnState.value = value }
private fun getHutangSortAscending(sortAscendingState: MutableState<Boolean>): Boolean { return sortAscendingState.value }
private fun setHutangSortAscending(sortAscendingState: MutableState<Boolean>, value: Boolean) { sortAscendingState.value = value }
private fun getTodayData(todayDataState: MutableState<DashboardModel>): DashboardModel { return todayDataState.value }
private fun setTodayData(todayDataState: MutableState<DashboardModel>, value: DashboardModel) { todayDataState.value = value }
private fun getMonthData(monthDataState: MutableState<DashboardModel>): DashboardModel { return monthDataState.value }
private fun setMonthData(monthDataState: MutableState<DashboardModel>, value: DashboardModel) { monthDataState.value = value }
/** Transaksi terakhir (dashboard) */
private fun getRecentTransactions(recentTransactionsState: MutableState<List<RecentTransactionItem>>): List<RecentTransactionItem> { return recentTransactionsState.value }
private fun setRecentTransactions(recentTransactionsState: MutableState<List<RecentTransactionItem>>, value: List<RecentTransactionItem>) { recentTransactionsState.value = value }
/** Barang stok menipis (dashboard) */
private fun getLowStockItems(lowStockItemsState: MutableState<List<StockAlertItem>>): List<StockAlertItem> { return lowStockItemsState.value }
private fun setLowStockItems(lowStockItemsState: MutableState<List<StockAlertItem>>, value: List<StockAlertItem>) { lowStockItemsState.value = value }
/** Data grafik penjualan mingguan */
private fun getWeeklySales(weeklySalesState: MutableState<List<ChartItem>>): List<ChartItem> { return weeklySalesState.value }
private fun setWeeklySales(weeklySalesState: MutableState<List<ChartItem>>, value: List<ChartItem>) { weeklySalesState.value = value }
/** Data grafik produk terlaris */
private fun getTopProducts(topProductsState: MutableState<List<ChartItem>>): List<ChartItem> { return topProductsState.value }
private fun setTopProducts(topProductsState: MutableState<List<ChartItem>>, value: List<ChartItem>) { topProductsState.value = value }
/** Total poin widget dashboard */
private fun getTotalPoints(totalPointsState: MutableDoubleState): Double { return totalPointsState.doubleValue }
private fun setTotalPoints(totalPointsState: MutableDoubleState, value: Double) { totalPointsState.doubleValue = value }
private fun getPenukaranPoint(penukaranPointState: MutableDoubleState): Double { return penukaranPointState.doubleValue }
private fun setPenukaranPoint(penukaranPointState: MutableDoubleState, value: Double) { penukaranPointState.doubleValue = value }
private fun getIsLoadingDashboard(isLoadingDashboardState: MutableState<Boolean>): Boolean { return isLoadingDashboardState.value }
private fun setIsLoadingDashboard(isLoadingDashboardState: MutableState<Boolean>, value: Boolean) { isLoadingDashboardState.value = value }
// STATE — untuk "Terjual Hari Ini" sheet
private fun getShowTodaySalesSheet(showTodaySalesSheetState: MutableState<Boolean>): Boolean { return showTodaySalesSheetState.value }
private fun setShowTodaySalesSheet(showTodaySalesSheetState: MutableState<Boolean>, value: Boolean) { showTodaySalesSheetState.value = value }
private fun getTodaySalesList(todaySalesListState: MutableState<List<JualHeadModel>>): List<JualHeadModel> { return todaySalesListState.value }
private fun setTodaySalesList(todaySalesListState: MutableState<List<JualHeadModel>>, value: List<JualHeadModel>) { todaySalesListState.value = value }
private fun getIsLoadingTodaySales(isLoadingTodaySalesState: MutableState<Boolean>): Boolean { return isLoadingTodaySalesState.value }
private fun setIsLoadingTodaySales(isLoadingTodaySalesState: MutableState<Boolean>, value: Boolean) { isLoadingTodaySalesState.value = value }
// STATE — untuk "Terjual Bulan Ini" sheet
private fun getShowMonthSalesSheet(showMonthSalesSheetState: MutableState<Boolean>): Boolean { return showMonthSalesSheetState.value }
private fun setShowMonthSalesSheet(showMonthSalesSheetState: MutableState<Boolean>, value: Boolean) { showMonthSalesSheetState.value = value }
private fun getMonthSalesList(monthSalesListState: MutableState<List<JualHeadModel>>): List<JualHeadModel> { return monthSalesListState.value }
private fun setMonthSalesList(monthSalesListState: MutableState<List<JualHeadModel>>, value: List<JualHeadModel>) { monthSalesListState.value = value }
private fun getIsLoadingMonthSales(isLoadingMonthSalesState: MutableState<Boolean>): Boolean { return isLoadingMonthSalesState.value }
private fun setIsLoadingMonthSales(isLoadingMonthSalesState: MutableState<Boolean>, value: Boolean) { isLoadingMonthSalesState.value = value }
/**
 * Page holders use intValue on a MutableIntState, which stores the Int without boxing. Callers
 * keep these values at 1 or above, because the slicing code turns a page into a drop count of
 * (page - 1) * 100.
 */
private fun getMonthPage(monthPageState: MutableIntState): Int { return monthPageState.intValue }
private fun setMonthPage(monthPageState: MutableIntState, value: Int) { monthPageState.intValue = value }
private fun getShowPiutangSheet(showPiutangSheetState: MutableState<Boolean>): Boolean { return showPiutangSheetState.value }
private fun setShowPiutangSheet(showPiutangSheetState: MutableState<Boolean>, value: Boolean) { showPiutangSheetState.value = value }
private fun getPiutangCustomerList(piutangCustomerListState: MutableState<List<CustomerModel>>): List<CustomerModel> { return piutangCustomerListState.value }
private fun setPiutangCustomerList(piutangCustomerListState: MutableState<List<CustomerModel>>, value: List<CustomerModel>) { piutangCustomerListState.value = value }
private fun getIsLoadingPiutang(isLoadingPiutangState: MutableState<Boolean>): Boolean { return isLoadingPiutangState.value }
private fun setIsLoadingPiutang(isLoadingPiutangState: MutableState<Boolean>, value: Boolean) { isLoadingPiutangState.value = value }
private fun getPiutangPage(piutangPageState: MutableIntState): Int { return piutangPageState.intValue }
private fun setPiutangPage(piutangPageState: MutableIntState, value: Int) { piutangPageState.intValue = value }
// STATE — untuk "Laba" sheet (hari ini)
private fun getShowLabaSheet(showLabaSheetState: MutableState<Boolean>): Boolean { return showLabaSheetState.value }
private fun setShowLabaSheet(showLabaSheetState: MutableState<Boolean>, value: Boolean) { showLabaSheetState.value = value }
// STATE — untuk "Laba Per Barang" sheet (hari ini)
private fun getShowLabaDetailBarangSheet(showLabaDetailBarangSheetState: MutableState<Boolean>): Boolean { return showLabaDetailBarangSheetState.value }
private fun setShowLabaDetailBarangSheet(showLabaDetailBarangSheetState: MutableState<Boolean>, value: Boolean) { showLabaDetailBarangSheetState.value = value }
// STATE — untuk "Laba" sheet (bulan ini)
private fun getShowMonthLabaSheet(showMonthLabaSheetState: MutableState<Boolean>): Boolean { return showMonthLabaSheetState.value }
private fun setShowMonthLabaSheet(showMonthLabaSheetState: MutableState<Boolean>, value: Boolean) { showMonthLabaSheetState.value = value }
// STATE — untuk "Laba Per Barang" sheet (bulan ini)
private fun getShowMonthLabaBarangSheet(showMonthLabaBarangSheetState: MutableState<Boolean>): Boolean { return showMonthLabaBarangSheetState.value }
private fun setShowMonthLabaBarangSheet(showMonthLabaBarangSheetState: MutableState<Boolean>, value: Boolean) { showMonthLabaBarangSheetState.value = value }
// STATE — data laba per barang (hari ini)
private fun getLabaBarangList(labaBarangListState: MutableState<List<LabaBarangItem>>): List<LabaBarangItem> { return labaBarangListState.value }
private fun setLabaBarangList(labaBarangListState: MutableState<List<LabaBarangItem>>, value: List<LabaBarangItem>) { labaBarangListState.value = value }
// STATE — data laba per barang (bulan ini)
private fun getMonthLabaBarangList(monthLabaBarangListState: MutableState<List<LabaBarangItem>>): List<LabaBarangItem> { return monthLabaBarangListState.value }
private fun setMonthLabaBarangList(monthLabaBarangListState: MutableState<List<LabaBarangItem>>, value: List<LabaBarangItem>) { monthLabaBarangListState.value = value }
private fun getIsLoadingLabaBarang(isLoadingLabaBarangState: MutableState<Boolean>): Boolean { return isLoadingLabaBarangState.value }
private fun setIsLoadingLabaBarang(isLoadingLabaBarangState: MutableState<Boolean>, value: Boolean) { isLoadingLabaBarangState.value = value }

// Piutang (receivables) content column: a sortable header row, the current page of
// customers and a total line.
@Composable
private fun ColumnScope.DashboardPiutangContent(
    piutangCustomerList: MutableState<List<CustomerModel>>,
    piutangPage: MutableIntState,
) {
    // Delegated read of the shared holder, so a new customer list assigned by the dashboard
    // recomposes this table.
    val piutangCustomers by piutangCustomerList
    // Sort choice is remembered inside this composable rather than in the caller. It starts as
    // Saldo descending, so the largest receivables come first.
    var sortColumn by remember { mutableStateOf("Saldo") }
    var sortAscending by remember { mutableStateOf(false) }

    // Sorted again only when the list or the sort settings change
    val sortedCustomers = remember(piutangCustomers, sortColumn, sortAscending) {
        // Nama compares case-insensitively. Saldo treats a null balance as 0.0. Any other column
        // gives every row the same key, and because sortedWith is stable, the list then keeps its
        // incoming order in both directions.
        val comparator = when (sortColumn) {
            "Nama" -> compareBy<CustomerModel, String>(String.CASE_INSENSITIVE_ORDER) { it.nama }
            "Saldo" -> compareBy<CustomerModel> { it.saldo ?: 0.0 }
            else -> compareBy<CustomerModel> { 0.0 }
        }
        // reversed() only flips the comparison, so rows with equal keys keep their original
        // relative order when sorting descending as well.
        if (sortAscending) piutangCustomers.sortedWith(comparator) else piutangCustomers.sortedWith(comparator.reversed())
    }

    // Pages of 100 customers, page numbers start at 1
    val displayedCustomers = remember(piutangPage.intValue, sortedCustomers) {
        // Example with 250 customers: page 2 drops 100 and takes 100, giving rows 101 to 200, and
        // page 3 gives the last 50. A page past the end gives an empty list. Page 0 or lower would
        // make drop throw, because its count may not be negative.
        sortedCustomers.drop((piutangPage.intValue - 1) * 100).take(100)
    }

    // Header row. Both columns take equal weight, matching the two-column rows below.
    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
        // Clicking the Nama header while it is already active only flips the direction. Switching
        // to it from another column always starts ascending (A to Z).
        SortableHeader("Nama Customer", Modifier.weight(1f), sortColumn == "Nama", sortAscending) { if (sortColumn == "Nama") sortAscending = !sortAscending else { sortColumn = "Nama"; sortAscending = true } }
        // Switching to Saldo always starts descending, so the caller sees the biggest balances
        // first. Clicking it again toggles as with Nama.
        SortableHeader("Saldo", Modifier.weight(1f), sortColumn == "Saldo", sortAscending, textAlign = TextAlign.End) { if (sortColumn == "Saldo") sortAscending = !sortAscending else { sortColumn = "Saldo"; sortAscending = false } }
    }

    // Only the current page is drawn. A blank name falls back to the customer's kode, and a
    // missing address shows "No Address".
    displayedCustomers.forEach { customer ->
        DetailListItem(title = customer.nama.ifBlank { customer.kode }, subtitle = customer.alamat ?: "No Address", amount = formatCurrency(customer.saldo), color = errorSoft)
    }

    HorizontalDivider()
    // The total covers the whole list, not just the visible page. Example: balances 100, null and
    // 50 give 150, and the footer says "3 Customer".
    val totalSaldo = piutangCustomers.sumOf { it.saldo ?: 0.0 }
    DetailListItem(title = "TOTAL", subtitle = "${piutangCustomers.size} Customer", amount = formatCurrency(totalSaldo), color = errorSoft)

}


// Sheet content for today's sales; paging is left at the callee's defaults.
@Composable
private fun ColumnScope.TodaySalesSheet(todaySalesList: MutableState<List<JualHeadModel>>, isLoadingTodaySales: MutableState<Boolean>, showTodaySalesSheet: MutableState<Boolean>) {
    // Passes the current list and loading flag read from the shared holders. The close action
    // clears showTodaySalesSheet, the same flag the surrounding sheet is shown by.
    TodayTransactionsContent(title = "Penjualan Hari Ini",
        transactions = getTodaySalesList(todaySalesList),
        isLoading = getIsLoadingTodaySales(isLoadingTodaySales),
        onDismiss = { setShowTodaySalesSheet(showTodaySalesSheet, false) })
}

// Sheet content for this month's sales, with paging between 1 and monthTotalPages.
@Composable
private fun ColumnScope.MonthSalesSheet(monthTotalPages: Int, monthSalesList: MutableState<List<JualHeadModel>>, isLoadingMonthSales: MutableState<Boolean>, monthPage: MutableIntState, showMonthSalesSheet: MutableState<Boolean>) {
    // Prev and next are clamped to 1..monthTotalPages. Example: with 3 pages while on page 3, next
    // does nothing, and on page 1 prev does nothing. The page change then re-slices monthSalesList
    // in the dashboard's effect.
    TodayTransactionsContent(title = "Penjualan Bulan Ini",
        transactions = getMonthSalesList(monthSalesList),
        isLoading = getIsLoadingMonthSales(isLoadingMonthSales),
        currentPage = getMonthPage(monthPage),
        totalPages = monthTotalPages,
        onPrevPage = { if (getMonthPage(monthPage) > 1) setMonthPage(monthPage, getMonthPage(monthPage) - 1) },
        onNextPage = { if (getMonthPage(monthPage) < monthTotalPages) setMonthPage(monthPage, getMonthPage(monthPage) + 1) },
        onDismiss = { setShowMonthSalesSheet(showMonthSalesSheet, false) })
}

// Moves the receivables table to the next page, if there is one.
private fun piutangNextPage(piutangTotalPagesCalc: Int, piutangPage: MutableIntState) {
    // Example: with 3 pages, page 2 becomes 3 and page 3 stays 3.
    if (getPiutangPage(piutangPage) < piutangTotalPagesCalc) {
        setPiutangPage(piutangPage, getPiutangPage(piutangPage) + 1)
    }
}

/**
 * Receivables sheet. It computes the page count from the shared customer list and hands paging and
 * the table to GenericDetailContent. The dashboard resets piutangPage to 1 each time the card
 * opens this sheet.
 */
@Composable
private fun ColumnScope.PiutangSheet(
    piutangCustomerList: MutableState<List<CustomerModel>>, isLoadingPiutang: MutableState<Boolean>, showPiutangSheet: MutableState<Boolean>, piutangPage: MutableIntState
) {
    // The item count is recomputed only when the list held in the state changes. Example for the
    // page count below: 0 items gives 1 page, 100 gives 1, and 250 gives (250 + 99) / 100 = 3.
    val totalItems = remember(piutangCustomerList.value) { piutangCustomerList.value.size }
    // 100 rows per page, at least one page even when empty
    val totalPagesCalc = remember(totalItems) { if (totalItems <= 0) 1 else (totalItems + 99) / 100 }

    // Pages are 1-based, so going back stops at page 1. Moving forward is handed to
    // piutangNextPage along with the computed page count.
    GenericDetailContent(
        title = "Daftar Piutang (Customer)",
        isLoading = isLoadingPiutang.value,
        onDismiss = { showPiutangSheet.value = false },
        currentPage = piutangPage.intValue,
        totalPages = totalPagesCalc,
        onPrev = { if (piutangPage.intValue > 1) piutangPage.intValue -= 1 },
        onNext = { piutangNextPage(totalPagesCalc, piutangPage) }
    ) { DashboardPiutangContent(piutangCustomerList, piutangPage) }
}

/**
 * Today's profit sheet. The title comes from labaSource, which the "Laba Hari Ini" card sets to
 * "Hari Ini" before opening it.
 */
@Composable
private fun ColumnScope.LabaSheet(
    todayData: MutableState<DashboardModel>, labaSource: MutableState<String>, penukaranPoint: MutableDoubleState, showLabaSheet: MutableState<Boolean>
) {
    // Reads every holder during composition, so changes to the figures or the point value redraw
    // the sheet while it is open.
    LabaDetailContent(date = todayData.value, title = labaSource.value, penukaranPoint = penukaranPoint.doubleValue, onClose = { showLabaSheet.value = false })
}

/**
 * Per-item profit sheet for today. It takes its list, loading flag and title from the holders the
 * caller passes, and closing clears its own flag.
 */
@Composable
private fun ColumnScope.LabaBarangSheet(
    labaBarangList: MutableState<List<StockModel>>, isLoadingLabaBarang: MutableState<Boolean>, labaSource: MutableState<String>, showLabaDetailBarangSheet: MutableState<Boolean>
) {
    LabaBarangDetailContent(stockList = labaBarangList.value, isLoading = isLoadingLabaBarang.value, title = labaSource.value, onClose = { showLabaDetailBarangSheet.value = false })
}

/**
 * Month profit sheet. Same content as the daily one, but with monthData and a fixed "Bulan Ini"
 * title.
 */
@Composable
private fun ColumnScope.MonthLabaSheet(
    monthData: MutableState<DashboardModel>, penukaranPoint: MutableDoubleState, showMonthLabaSheet: MutableState<Boolean>
) {
    LabaDetailContent(date = monthData.value, title = "Bulan Ini", penukaranPoint = penukaranPoint.doubleValue, onClose = { showMonthLabaSheet.value = false })
}

/**
 * Per-item profit sheet for the month, with a fixed "Bulan Ini" title.
 */
@Composable
private fun ColumnScope.MonthLabaBarangSheet(
    monthLabaBarangList: MutableState<List<StockModel>>, isLoadingMonthLabaBarang: MutableState<Boolean>, showMonthLabaBarangSheet: MutableState<Boolean>
) {
    LabaBarangDetailContent(stockList = monthLabaBarangList.value, isLoading = isLoadingMonthLabaBarang.value, title = "Bulan Ini", onClose = { showMonthLabaBarangSheet.value = false })
}

/**
 * Stock sheet. Here the page count uses the same 100-per-page formula inline, giving 1 page when
 * the list is empty.
 */
@Composable
private fun ColumnScope.StockSheet(
    stockList: MutableState<List<StockModel>>, isLoadingStock: MutableState<Boolean>, stockPage: MutableIntState, showStockSheet: MutableState<Boolean>
) {
    StockDetailContent(
        stockList = stockList.value,
        isLoading = isLoadingStock.value,
        currentPage = stockPage.intValue,
        totalPages = if (stockList.value.isEmpty()) 1 else (stockList.value.size + 99) / 100,
        onPageChange = { stockPage.intValue = it },
        onClose = { showStockSheet.value = false }
    )
}

/**
 * Public counterpart of piutangNextPage for the supplier debt pages.
 */
fun hutangNextPage(hutangTotalPages: Int, hutangPage: MutableIntState) {
    // Advances only while below the total. Example: with 2 pages, page 1 becomes 2 and page 2
    // stays 2.
    if (hutangPage.intValue < hutangTotalPages) hutangPage.intValue++
}

// Hutang (supplier debt) detail content: sortable headers, a paged and sorted
// list of suppliers, and a total footer.
@Composable
fun ColumnScope.hutangDetailContent(
    hutangSupplierList: List<SupplierModel>,
    hutangPage: Int
) {
    // Local sort state, starting at Saldo descending like the customer table.
    var sortColumn by remember { mutableStateOf("Saldo") }
    var sortAscending by remember { mutableStateOf(false) }

    val sortedList = remember(hutangSupplierList, sortColumn, sortAscending) {
        // Unlike the customer table, Nama uses the default string ordering, not a case-insensitive
        // one. Any other column sorts by kode.
        val comparator: Comparator<SupplierModel> = when (sortColumn) {
            "Nama" -> compareBy { it.nama }
            "Saldo" -> compareBy { it.saldo ?: 0.0 }
            else -> compareBy { it.kode }
        }
        // Descending order uses the reversed comparator. Equal keys keep their input order,
        // because sortedWith is stable.
        if (sortAscending) hutangSupplierList.sortedWith(comparator)
        else hutangSupplierList.sortedWith(comparator.reversed())
    }
    // Pages of 100 suppliers each
    val displayedHutang = remember(hutangPage, sortedList) {
        // The page arrives as a plain Int, so this slice is redone when the caller passes a new
        // page or the sorted list changes. Example: page 2 of 150 suppliers shows rows 101 to 150.
        sortedList.drop((hutangPage - 1) * 100).take(100)
    }

    // Two equal-weight headers, with Saldo right-aligned to line up with the amounts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Picking Nama from another column starts ascending, and clicking it again toggles.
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
        // Picking Saldo from another column starts descending, and clicking it again toggles.
        SortableHeader(
            text = "Saldo",
            modifier = Modifier.weight(1f),
            isActive = sortColumn == "Saldo",
            isAscending = sortAscending,
            textAlign = TextAlign.End,
            onClick = {
                if (sortColumn == "Saldo") sortAscending = !sortAscending
                else {
                    sortColumn = "Saldo"; sortAscending = false
                }
            }
        )
    }

    // The title falls back to kode when nama is null or blank. The amount shows saldo.
    displayedHutang.forEach {
        DetailListItem(
            title = it.nama.takeIf { n -> !n.isNullOrBlank() } ?: it.kode,
            subtitle = it.alamat ?: "No Address",
            amount = formatCurrency(it.saldo),
            color = errorSoft
        )
    }
    // The footer totals the whole supplier list, not only the shown page, with null balances
    // counted as 0.0.
    HorizontalDivider()
    DetailListItem(
        title = "TOTAL",
        subtitle = "${hutangSupplierList.size} Supplier",
        amount = formatCurrency(hutangSupplierList.sumOf { it.saldo?: 0.0 }),
        color = errorSoft
    )
}

// This file holds one part of the DashboardSection top-level functions: the hutang and point
// sections with their paging, and the detail lists for hutang, point and piutang.
@Composable
private fun ColumnScope.hutangSection(
    hutangSupplierListState: MutableState<List<SupplierModel>>,
    isLoadingHutangState: MutableState<Boolean>,
    showHutangSheetState: MutableState<Boolean>,
    hutangPageState: MutableIntState
) {
    // Supplier debt sheet. It pages the shared supplier list and draws rows through
    // internalHutangSection, which shows telephone and totalHutang, without sorting.
    val hutangSuppliers = hutangSupplierListState.value
    val hutangTotalItems = remember(hutangSuppliers) { hutangSuppliers.size }
    // 100 items per page, at least one page
    val hutangTotalPagesCalc = remember(hutangTotalItems) {
        // Example: 0 suppliers gives 1 page, 101 gives 2, and 200 gives 2.
        if (hutangTotalItems <= 0) 1 else (hutangTotalItems + 99) / 100
    }
    
    // onDismiss and onPrev are remembered once, which is enough only because the holders they
    // capture are themselves remembered by the dashboard. onNext is keyed on the page count so it
    // compares against the current total. Without that key, it would keep the count from first
    // composition.
    GenericDetailContent(
        title = "Daftar Hutang (Supplier)",
        isLoading = isLoadingHutangState.value,
        onDismiss = remember { { showHutangSheetState.value = false } },
        currentPage = hutangPageState.intValue,
        totalPages = hutangTotalPagesCalc,
        onPrev = remember { { if (hutangPageState.intValue > 1) hutangPageState.intValue-- } },
        onNext = remember(hutangTotalPagesCalc) { {
            // Example: with 2 pages, page 1 becomes 2, and a further click leaves it at 2.
            if (hutangPageState.intValue < hutangTotalPagesCalc) hutangPageState.intValue++
        } }
    ) { internalHutangSection(hutangSupplierListState, hutangPageState) }
}

@Composable
private fun ColumnScope.pointSection(
    pointCustomerListState: MutableState<List<CustomerModel>>,
    isLoadingPointState: MutableState<Boolean>,
    showPointSheetState: MutableState<Boolean>,
    pointPageState: MutableIntState
) {
    // Customer points sheet, built on the same paging pattern as the supplier sheet but over the
    // point customer list.
    val pointCustomers = pointCustomerListState.value
    val pointTotalItems = remember(pointCustomers) { pointCustomers.size }
    // 100 items per page, at least one page
    val pointTotalPagesCalc = remember(pointTotalItems) {
        // Example: 250 customers give 3 pages, and an empty list still gives 1.
        if (pointTotalItems <= 0) 1 else (pointTotalItems + 99) / 100
    }
    
    // The lambdas are remembered for the same reason as in hutangSection. onNext is rebuilt when
    // the page count changes so its bound stays current.
    GenericDetailContent(
        title = "Daftar Point (Customer)",
        isLoading = isLoadingPointState.value,
        onDismiss = remember { { showPointSheetState.value = false } },
        currentPage = pointPageState.intValue,
        totalPages = pointTotalPagesCalc,
        onPrev = remember { { if (pointPageState.intValue > 1) pointPageState.intValue-- } },
        onNext = remember(pointTotalPagesCalc) { {
            if (pointPageState.intValue < pointTotalPagesCalc) pointPageState.intValue++
        } }
    ) { internalPointSection(pointCustomerListState, pointPageState) }
}

@Composable
private fun ColumnScope.internalPointSection(
    pointCustomerListState: MutableState<List<CustomerModel>>,
    pointPageState: MutableIntState
) {
    // Slices the list in its loaded order, without sorting. The slice is redone when the page or
    // the list changes. Example: page 3 starts at index 200.
    val displayedPoint = remember(pointPageState.intValue, pointCustomerListState.value) {
        val start = (pointPageState.intValue - 1) * 100
        pointCustomerListState.value.drop(start).take(100)
    }
    // A blank name falls back to kode and a missing phone to "No Phone". Null points show as 0
    // followed by " Pts".
    displayedPoint.forEach { customer ->
        DetailListItem(
            title = customer.nama.ifBlank { customer.kode },
            subtitle = customer.telepon ?: "No Phone",
            amount = "${formatNumber(customer.point ?: 0.0)} Pts",
            color = successSoft
        )
    }
}

@Composable
private fun ColumnScope.internalPiutangSection(
    piutangBayarListState: MutableState<List<PiutangModel>>
) {
    // Lists every payment at once, without paging. A missing customer name shows "Umum".
    piutangBayarListState.value.forEach { bayar ->
        DetailListItem(
            title = bayar.noTrx,
            subtitle = bayar.namaCustomer ?: "Umum",
            amount = formatCurrency(bayar.bayar),
            color = successSoft
        )
    }
}

@Composable
private fun ColumnScope.internalHutangSection(
    supplierListState: MutableState<List<SupplierModel>>,
    pageState: MutableIntState
) {
    // Same 100-row slicing as the point list, in the list's own order. Example: page 2 starts at
    // index 100.
    val displayed = remember(pageState.intValue, supplierListState.value) {
        val start = (pageState.intValue - 1) * 100
        supplierListState.value.drop(start).take(100)
    }
    // Shows totalHutang, with null as 0.0, in accentPeach rather than the saldo field used by
    // hutangDetailContent.
    displayed.forEach { supplier ->
        DetailListItem(
            title = supplier.nama.ifBlank { supplier.kode },
            subtitle = supplier.telepon ?: "No Phone",
            amount = formatCurrency(supplier.totalHutang ?: 0.0),
            color = accentPeach
        )
    }
}

// Draws the "Biaya Operasional" detail sheet and the list of operational costs inside it.
@Composable
private fun ColumnScope.biayaOperasionalSheetContent(biayaList: MutableState<List<BiayaOperasionalModel>>, isLoadingBiaya: MutableState<Boolean>, showBiayaSheet: MutableState<Boolean>) {
    // Operational cost sheet, with no paging. Dismissing clears showBiayaSheet through a lambda
    // remembered once.
    GenericDetailContent(
        title = "Biaya Operasional",
        isLoading = isLoadingBiaya.value,
        onDismiss = remember { { showBiayaSheet.value = false } }
    ) {
        // An empty list gets a fixed-height placeholder, so the sheet does not collapse to
        // nothing.
        if (biayaList.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                Text(text = "Belum ada transaksi hari ini", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Every cost is drawn. A missing name shows "Biaya" and a missing transaction number
            // leaves the subtitle empty.
            biayaList.value.forEach { biaya ->
                DetailListItem(
                    title = biaya.namaBiaya ?: "Biaya",
                    subtitle = biaya.noTrx ?: "",
                    amount = formatCurrency(biaya.jumlah),
                    color = errorSoft
                )
            }
        }
    }
}

/**
 * Desktop dashboard entry point. It owns every state holder and loader used by the composables
 * above, resolves the cashier, loads the figures and the daily lists, and draws the cards, sheets
 * and dialogs. The navigation callbacks in its parameters are not called in this function's body.
 */
@Composable
fun DashboardSection(
    cabang: String = "-",
    onLogout: () -> Unit = {},
    username: String = "",
    onBack: (() -> Unit)? = null,
    showTopBar: Boolean = true,
    onNavigateToPosSales: () -> Unit = {},
    onNavigateToPosPurchase: () -> Unit = {},
    onNavigateToStockOpname: () -> Unit = {},
    onNavigateToInventory: () -> Unit = {},
    initialContent: Boolean = false
) {
    // Text labels come from the LocalAppStrings composition local. They are used for the menu
    // labels and the payment rows.
    val strings = LocalAppStrings.current
    val haptic = LocalHapticFeedback.current
    // Desktop: the session and settings of this program take the place of the phone's preferences.
    val sessionManager = LocalSessionManager.current
    // Supplies the database context for loadDashboardFigures and the local user repository for the
    // cashier list.
    val repositorySwitcher = LocalRepositorySwitcher.current
    var showContent by remember { mutableStateOf(initialContent) }
    // Two coroutine scopes exist: dashScope for the figures, cashier list and snackbar, and scope
    // for the per-list loaders. Both are cancelled when this composable leaves composition.
    val dashScope = rememberCoroutineScope()
    val dashSnackbarHostState = remember { SnackbarHostState() }
    // The cashier whose figures are shown; the user list is set while the cashier picker is open.
    var user by remember { mutableStateOf<UsersModel?>(null) }
    // A non-null list opens UserSelectionDialog, and setting it back to null closes it.
    var users by remember { mutableStateOf<List<UsersModel>?>(null) }
    // Stays null until the first successful load. Until then the body below the top bar draws no
    // cards.
    var figures by remember { mutableStateOf<DashboardFigures?>(null) }
    // isLoading is for the very first load, and isRefreshing for any load once figures exist.
    // refreshData chooses between them.
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Collected from the background sync flow, so an ongoing sync also shows the loading dialog.
    val isSyncing by BackgroundSyncManager.isSyncing.collectAsState()
    // Setting a transaction here opens ReceiptModal for it, and clearing it closes the modal.
    var selectedTransactionForReceipt by remember { mutableStateOf<JualHeadModel?>(null) }
    
    // remember takes initialContent only on first composition, so this effect copies later changes
    // of the argument into showContent.
    LaunchedEffect(initialContent) {
        showContent = initialContent
    }

    // Services and repositories are remembered, so recomposition does not create new instances.
    val appPrefs = remember { AppSettingService() }
    val jualRepo = remember { JualRepository() }
    val beliRepo = remember { BeliRepository() }

    val scope = rememberCoroutineScope()
    
    // Sheet tracking
    var sheetState by remember { mutableStateOf<SelectedSheetType?>(null) }
    
    // Individual sheet visibility
    var showPiutangPiutangSheet by remember { mutableStateOf(false) }
    // Each flag drives one CommonResponsiveSheet further down in this function.
    var showPiutangHutangSheet by remember { mutableStateOf(false) }
    var showPiutangBayarSheet by remember { mutableStateOf(false) }
    var showBeliBayarSheet by remember { mutableStateOf(false) }
    var showNonTunaiSheet by remember { mutableStateOf(false) }
    var showJualKreditSheet by remember { mutableStateOf(false) }

    // --- Grouped Data States ---
    // Piutang
    var piutangPiutangList by remember { mutableStateOf<List<snr.keikopos.models.piutang.PiutangModel>>(emptyList()) }
    // Each loaded list has its own loading flag, set by its loader and shown by its sheet.
    var isLoadingPiutangPiutang by remember { mutableStateOf(false) }
    var piutangHutangList by remember { mutableStateOf<List<snr.keikopos.models.piutang.HutangModel>>(emptyList()) }
    var isLoadingPiutangHutang by remember { mutableStateOf(false) }
    // Holds whatever getTodayPaymentsPiutang returns. The sheet renders items by type, and items
    // that are neither payment model draw no row.
    var piutangBayarList by remember { mutableStateOf<List<Any>>(emptyList()) }
    var isLoadingPiutangBayar by remember { mutableStateOf(false) }
    
    // Pembelian
    var beliBayarList by remember { mutableStateOf<List<Any>>(emptyList()) } // Cash Buy + Paying Debt
    // Loading flag for the combined purchase-and-payment list.
    var isLoadingBeliBayar by remember { mutableStateOf(false) }

    // Penjualan
    var nonTunaiList by remember { mutableStateOf<List<JualHeadModel>>(emptyList()) }
    // Loading flags for the two sales lists opened from the Penjualan menu cards.
    var isLoadingNonTunai by remember { mutableStateOf(false) }
    var jualKreditList by remember { mutableStateOf<List<JualHeadModel>>(emptyList()) }
    var isLoadingJualKredit by remember { mutableStateOf(false) }

    // Loaders
    fun loadPiutangPiutang(userId: String) {
        // Calls are not deduplicated. Repeated calls each launch, and whichever finishes last sets
        // the list.
        scope.launch {
            isLoadingPiutangPiutang = true
            // A fresh PiutangRepository is built for each call.
            val result = snr.keikopos.models.piutang.PiutangRepository().getTodayCreditSales(userId)
            result.onSuccess { piutangPiutangList = it }
            isLoadingPiutangPiutang = false
        }
    }

    // Loads today's credit purchases for the cashier into piutangHutangList, following the same
    // pattern as the other loaders.
    fun loadPiutangHutang(userId: String) {
        scope.launch {
            isLoadingPiutangHutang = true
            val result = snr.keikopos.models.piutang.PiutangRepository().getTodayCreditBuys(userId)
            result.onSuccess { piutangHutangList = it }
            isLoadingPiutangHutang = false
        }
    }

    // Loads today's receivable payments into the mixed-type list shown by the Pelunasan Piutang
    // sheet.
    fun loadPiutangBayar(userId: String) {
        scope.launch {
            isLoadingPiutangBayar = true
            val result = snr.keikopos.models.piutang.PiutangRepository().getTodayPaymentsPiutang(userId)
            result.onSuccess { piutangBayarList = it }
            isLoadingPiutangBayar = false
        }
    }

    // Fetches cash purchases and debt payments concurrently and merges them. Unlike the
    // single-source loaders, a failure on both sides replaces the list with an empty one.
    fun loadBeliBayar(userId: String) {
        scope.launch {
            isLoadingBeliBayar = true
            // 1. Fetch Cash Buys
            val beliDeferred = async { beliRepo.getTodayBeliCash(userId) }
            // 2. Fetch Paying Debts
            val hutangDeferred = async { beliRepo.getTodayHutang(userId) }
            
            // Both results are awaited before building the list, so the sheet never shows half of
            // the data.
            val beliResult = beliDeferred.await()
            val hutangResult = hutangDeferred.await()
            
            // Purchases come first, then payments. Example: 2 cash purchases and 1 debt payment
            // give 3 rows with the two BeliHeadModel rows on top, and if only the payment call
            // succeeds, just that 1 row.
            val combined = mutableListOf<Any>()
            beliResult.onSuccess { combined.addAll(it) }
            hutangResult.onSuccess { combined.addAll(it) }
            
            beliBayarList = combined
            isLoadingBeliBayar = false
        }
    }

    // Loads today's non-cash sales, and a failure keeps the previous list.
    fun loadNonTunai(userId: String) {
        scope.launch {
            isLoadingNonTunai = true
            val result = jualRepo.getTodayNonTunaiSales(userId)
            result.onSuccess { nonTunaiList = it }
            isLoadingNonTunai = false
        }
    }

    // Loads today's credit sales, and a failure keeps the previous list.
    fun loadJualKredit(userId: String) {
        scope.launch {
            isLoadingJualKredit = true
            val result = jualRepo.getTodayKreditSales(userId)
            result.onSuccess { jualKreditList = it }
            isLoadingJualKredit = false
        }
    }

    // Reads the dashboard's figures for the chosen cashier (all cashiers when it has no id) again.
    fun refreshData() {
        dashScope.launch {
            // Example: on the first call figures is null, so isLoading becomes true and
            // isRefreshing false. On later calls it is the other way round, so the old cards stay
            // visible while reloading.
            isRefreshing = figures != null
            isLoading = figures == null
            val userId = user?.userId ?: ""
            // The load runs on the IO dispatcher. A thrown error is logged and turned into null,
            // and the elvis keeps the earlier figures, so a failed reload never blanks the
            // dashboard.
            figures = runCatching { withContext(Dispatchers.IO) { loadDashboardFigures(repositorySwitcher.repoContext.db, userId) } }
                .onFailure { logToFile("Dashboard", "Gagal memuat dashboard: ${it.message}") }
                .getOrNull() ?: figures
            // Both flags are cleared after success or failure, which hides the loading dialog
            // unless a sync is running.
            isLoading = false
            isRefreshing = false
        }
    }

    // The cashier at first: the one last picked on this dashboard, else the signed-in user.
    LaunchedEffect(Unit) {
        // Reads the active users off the main thread before choosing.
        val active = withContext(Dispatchers.IO) { repositorySwitcher.localUserRepository.getActiveUsers() }
        val wanted = appPrefs.getItem("dashboard_user_id") ?: sessionManager.userId
        // Fallback chain: the saved pick if that user is still active, else the signed-in user if
        // active, else a UsersModel built from the session with empty strings for missing values.
        // Example: a saved id no longer in the active list falls through to the session user.
        user = active.firstOrNull { it.userId == wanted } ?: active.firstOrNull { it.userId == sessionManager.userId }
            ?: UsersModel(userId = sessionManager.userId ?: "", userName = sessionManager.userName ?: "")
    }
    // Figures load only after the cashier is known, and again on every change of the user object,
    // including picking another cashier.
    LaunchedEffect(user) { if (user != null) refreshData() }

    // Keyed on the id, so picking the same cashier again does not reload the six lists. With no id
    // the effect returns before loading.
    LaunchedEffect(user?.userId) {
        val userId = user?.userId ?: return@LaunchedEffect
        
        // Load all data concurrently
        loadPiutangPiutang(userId)
        loadPiutangHutang(userId)
        loadPiutangBayar(userId)
        loadBeliBayar(userId)
        loadNonTunai(userId)
        loadJualKredit(userId)
    }

    // While true, MaintenanceDialog is shown in place of a sheet.
    var showBahanBayarSheet by remember { mutableStateOf(false) }

    // --- DASHBOARD ITEMS ---
    val piutangItems = listOf(
        MenuItem(PosIcons.People, strings.pelangganHutangLabel, count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.Generic(strings.pelangganHutangLabel) { Text("Fitur mendatang") }
        }),
        MenuItem(PosIcons.People, "Data Hutang Supplier", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.Generic("Data Hutang Supplier") { Text("Fitur mendatang") }
        })
    )

    // The sheet is opened before loading, so it shows its loading flag or the previous list until
    // the result arrives. With no cashier, the label-return skips the load but the sheet still
    // opens.
    val pembelianItems = listOf(
        MenuItem(PosIcons.Money, "Beli & Bayar Hutang", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.BeliBayar
            showBeliBayarSheet = true
            loadBeliBayar(user?.userId ?: return@MenuItem)
        }),
    )

    // Same open-then-load pattern for the two sales sheets, and again the load is skipped when
    // there is no cashier.
    val penjualanItems = listOf(
        MenuItem(PosIcons.BarChartHorizontal, "Penjualan Non-Tunai", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.NonTunai
            showNonTunaiSheet = true
            loadNonTunai(user?.userId ?: return@MenuItem)
        }),
        MenuItem(PosIcons.BarChartHorizontal, "Penjualan Kredit (Piutang)", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.JualKredit
            showJualKreditSheet = true
            loadJualKredit(user?.userId ?: return@MenuItem)
        })
    )

    // --- DESKTOP LAYOUT: the figures, the menu items, charts and lists; each card opens its sheet ---
    val todayData = remember { mutableStateOf(DashboardModel()) }
    val monthData = remember { mutableStateOf(DashboardModel()) }
    // Title for the daily profit sheet, set by the profit card before opening it.
    val labaSource = remember { mutableStateOf("Hari Ini") }
    // Point redemption value passed to both profit sheets.
    val penukaranPoint = remember { mutableDoubleStateOf(0.0) }
    // One loading flag shared by every sheet that is fed from figures, kept in step with isLoading
    // by the effect below.
    val isLoadingFigures = remember { mutableStateOf(false) }
    val showLabaSheet = remember { mutableStateOf(false) }
    val showMonthLabaSheet = remember { mutableStateOf(false) }
    val todaySalesList = remember { mutableStateOf<List<JualHeadModel>>(emptyList()) }
    val showTodaySalesSheet = remember { mutableStateOf(false) }
    val monthSalesList = remember { mutableStateOf<List<JualHeadModel>>(emptyList()) }
    // The month sales page is 1-based, and its card resets it to 1 each time it opens the sheet.
    val monthPage = remember { mutableIntStateOf(1) }
    val showMonthSalesSheet = remember { mutableStateOf(false) }
    val stockList = remember { mutableStateOf<List<StockModel>>(emptyList()) }
    val stockPage = remember { mutableIntStateOf(1) }
    val showStockSheet = remember { mutableStateOf(false) }
    val piutangCustomerList = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val piutangPage = remember { mutableIntStateOf(1) }
    val showPiutangSheet = remember { mutableStateOf(false) }
    val hutangSupplierList = remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    val hutangPage = remember { mutableIntStateOf(1) }
    val showHutangSheet = remember { mutableStateOf(false) }
    val pointCustomerList = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val pointPage = remember { mutableIntStateOf(1) }
    val showPointSheet = remember { mutableStateOf(false) }
    val biayaList = remember { mutableStateOf<List<BiayaOperasionalModel>>(emptyList()) }
    val showBiayaSheet = remember { mutableStateOf(false) }
    // Copied in an effect, so the holder updates just after the composition in which isLoading
    // changed.
    LaunchedEffect(isLoading) { isLoadingFigures.value = isLoading }
    // Copies a new figures object into the sheet holders. While figures is null, the holders keep
    // their current values.
    LaunchedEffect(figures) {
        figures?.let { f ->
            todayData.value = f.today
            monthData.value = f.month
            todaySalesList.value = f.todaySales
            stockList.value = f.stockList
            piutangCustomerList.value = f.piutangCustomers
            hutangSupplierList.value = f.hutangSuppliers
            pointCustomerList.value = f.pointCustomers
            biayaList.value = f.biayaHariIni
        }
    }
    // Example: 0 month sales give 1 page, 150 give 2, and no figures also give 1.
    val monthTotalPages = figures?.monthSales?.let { if (it.isEmpty()) 1 else (it.size + 99) / 100 } ?: 1
    // Re-slices the month sales whenever the figures or the page change. Example: page 2 of 150
    // sales holds sales 101 to 150.
    LaunchedEffect(figures, monthPage.intValue) {
        monthSalesList.value = figures?.monthSales?.drop((monthPage.intValue - 1) * 100)?.take(100) ?: emptyList()
    }

    // The whole dashboard scrolls vertically as one column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        // The top bar is optional, so a host can hide it.
        if (showTopBar) {
            CommonTopAppBar(
                title = "Dashboard",
                subtitle = listOfNotNull(user?.userName?.ifBlank { null } ?: username.ifBlank { null },
                    cabang.takeIf { it != "-" } ?: sessionManager.storeName.ifBlank { null }).joinToString(" · "),
                onBack = { onBack?.invoke() }
            ) {
                // Loads the active users on IO. Assigning them to users then opens the cashier
                // picker.
                CommonCompactOutlinedButton("Ganti Kasir", {
                    dashScope.launch { users = withContext(Dispatchers.IO) { repositorySwitcher.localUserRepository.getActiveUsers() } }
                })
                // Reloads the figures only. The button shows its busy state while isRefreshing is
                // true.
                CommonCompactButton("Muat Ulang", { refreshData() }, isLoading = isRefreshing)
            }
        }
        // Shows the cashier-switch message raised after a new cashier is picked.
        SnackbarHost(dashSnackbarHostState)
        // Cards, charts and lists are drawn only once figures exist.
        figures?.let { f ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // The subtitle counts today's sales, and the click opens the today sales sheet.
                DashboardFigureCard("Penjualan Hari Ini", f.today.totalPenjualan, Modifier.weight(1f), "${f.todaySales.size} transaksi") { showTodaySalesSheet.value = true }
                // Sets the title before opening, so the profit sheet is labelled for today.
                DashboardFigureCard("Laba Hari Ini", f.labaHariIni, Modifier.weight(1f), color = successSoft) { labaSource.value = "Hari Ini"; showLabaSheet.value = true }
                // Resets to page 1 before opening, so the month list always starts at its first
                // page.
                DashboardFigureCard("Penjualan Bulan Ini", f.month.totalPenjualan, Modifier.weight(1f), "${f.monthSales.size} transaksi") { monthPage.intValue = 1; showMonthSalesSheet.value = true }
                DashboardFigureCard("Laba Bulan Ini", f.labaBulanIni, Modifier.weight(1f), color = successSoft) { showMonthLabaSheet.value = true }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // Opens and reloads the purchase sheet. With no cashier it passes an empty id,
                // whereas the Beli & Bayar Hutang menu item skips the load.
                DashboardFigureCard("Pembelian Hari Ini", f.pembelianHariIni, Modifier.weight(1f), "Bayar hutang ${formatCurrency(f.bayarHutangHariIni)}", errorSoft) {
                    showBeliBayarSheet = true
                    loadBeliBayar(user?.userId ?: "")
                }
                // The subtitle counts today's cost entries, and the click opens the cost sheet.
                DashboardFigureCard("Biaya Hari Ini", f.today.totalBiaya, Modifier.weight(1f), "${f.biayaHariIni.size} transaksi", errorSoft) { showBiayaSheet.value = true }
                // Resets the receivables page to 1, then opens the sheet. The subtitle shows
                // today's receivable receipts.
                DashboardFigureCard("Piutang Customer", f.totalPiutang, Modifier.weight(1f), "Diterima hari ini ${formatCurrency(f.penerimaanPiutangHariIni)}") { piutangPage.intValue = 1; showPiutangSheet.value = true }
                // Resets the supplier debt page to 1 before opening the sheet.
                DashboardFigureCard("Hutang Supplier", f.totalHutang, Modifier.weight(1f), "${f.hutangSuppliers.size} supplier", errorSoft) { hutangPage.intValue = 1; showHutangSheet.value = true }
            }
            // Five equal-width menu cards in this order: two sales, one purchase, and two
            // receivable placeholders.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                (penjualanItems + pembelianItems + piutangItems).forEach { DashboardMenuItemCard(it, Modifier.weight(1f)) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // Both cards reset their page to 1 before opening, and their counts are the list
                // sizes from figures.
                DashboardMenuItemCard(MenuItem(PosIcons.BarChartHorizontal, "Stok Barang", count = f.stockList.size, isSmall = true, onClick = { stockPage.intValue = 1; showStockSheet.value = true }), Modifier.weight(1f))
                DashboardMenuItemCard(MenuItem(PosIcons.People, "Point Customer", count = f.pointCustomers.size, isSmall = true, onClick = { pointPage.intValue = 1; showPointSheet.value = true }), Modifier.weight(1f))
            }
            // Weekly sales chart and top products, side by side at equal width.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                Column(Modifier.weight(1f)) { DashboardWeeklyChart(f.weeklySales) }
                Column(Modifier.weight(1f)) { DashboardTopProducts(f.topProducts) }
            }
            // Low stock items and recent transactions fill the full width under the charts.
            DashboardLowStockList(f.lowStock)
            DashboardRecentTransactions(f.recentTransactions, AppState.isWideScreen)
        }
    }

    // Each sheet is shown by its own flag. The sheet's own dismiss and the content's close action
    // clear the same flag.
    CommonResponsiveSheet(show = showTodaySalesSheet.value, onDismiss = { showTodaySalesSheet.value = false }, widthFraction = 0.6f) {
        TodaySalesSheet(todaySalesList, isLoadingFigures, showTodaySalesSheet)
    }
    // Gets monthTotalPages as computed for this composition, so its paging bounds follow the
    // current figures.
    CommonResponsiveSheet(show = showMonthSalesSheet.value, onDismiss = { showMonthSalesSheet.value = false }, widthFraction = 0.6f) {
        MonthSalesSheet(monthTotalPages, monthSalesList, isLoadingFigures, monthPage, showMonthSalesSheet)
    }
    // Profit sheets are narrower, at half the width.
    CommonResponsiveSheet(show = showLabaSheet.value, onDismiss = { showLabaSheet.value = false }, widthFraction = 0.5f) {
        LabaSheet(todayData, labaSource, penukaranPoint, showLabaSheet)
    }
    CommonResponsiveSheet(show = showMonthLabaSheet.value, onDismiss = { showMonthLabaSheet.value = false }, widthFraction = 0.5f) {
        MonthLabaSheet(monthData, penukaranPoint, showMonthLabaSheet)
    }
    // Stock, receivables, supplier debt, point and cost sheets below all share isLoadingFigures.
    CommonResponsiveSheet(show = showStockSheet.value, onDismiss = { showStockSheet.value = false }, widthFraction = 0.6f) {
        StockSheet(stockList, isLoadingFigures, stockPage, showStockSheet)
    }
    CommonResponsiveSheet(show = showPiutangSheet.value, onDismiss = { showPiutangSheet.value = false }, widthFraction = 0.6f) {
        PiutangSheet(piutangCustomerList, isLoadingFigures, showPiutangSheet, piutangPage)
    }
    CommonResponsiveSheet(show = showHutangSheet.value, onDismiss = { showHutangSheet.value = false }, widthFraction = 0.6f) {
        hutangSection(hutangSupplierList, isLoadingFigures, showHutangSheet, hutangPage)
    }
    CommonResponsiveSheet(show = showPointSheet.value, onDismiss = { showPointSheet.value = false }, widthFraction = 0.6f) {
        pointSection(pointCustomerList, isLoadingFigures, showPointSheet, pointPage)
    }
    CommonResponsiveSheet(show = showBiayaSheet.value, onDismiss = { showBiayaSheet.value = false }, widthFraction = 0.6f) {
        biayaOperasionalSheetContent(biayaList, isLoadingFigures, showBiayaSheet)
    }
    (sheetState as? SelectedSheetType.Generic)?.let { g ->
        CommonResponsiveSheet(show = true, onDismiss = { sheetState = null }, widthFraction = 0.5f) {
            // Shown while sheetState is Generic. Both dismiss paths set it to null, which removes
            // the sheet.
            GenericDetailContent(title = g.title, isLoading = false, onDismiss = { sheetState = null }) { g.content() }
        }
    }

    // Reusable Receipt Modal
    selectedTransactionForReceipt?.let { sale ->
        ReceiptModal(
            saleData = sale,
            namaToko = sessionManager.storeName.ifBlank { "KeikoSystem" },
            onDismiss = { selectedTransactionForReceipt = null }
        )
    }

    // Kept as a dialog rather than a sheet, and closed by clearing its flag.
    if (showBahanBayarSheet) {
        MaintenanceDialog(onDismiss = { showBahanBayarSheet = false })
    }
    // Receivable payments sheet, fed by loadPiutangBayar and using that loader's own loading flag.
    CommonResponsiveSheet(show = showPiutangBayarSheet, onDismiss = { showPiutangBayarSheet = false }) {
        GenericDetailContent(
            title = "Pelunasan Piutang",
            isLoading = isLoadingPiutangBayar,
            onDismiss = { showPiutangBayarSheet = false }
        ) {
            // An empty list gets a message instead of an empty sheet.
            if (piutangBayarList.isEmpty()) {
                Text("Tidak ada pelunasan hari ini", modifier = Modifier.padding(CommonUiDimens.spacingMd))
            } else {
                // The list is typed as Any, so each item is matched by model type.
                piutangBayarList.forEach { item ->
                    when (item) {
                        is snr.keikopos.models.piutang.BayarPiutangModel -> {
                            // The subtitle joins the cash label with the payment method, or
                            // "Tunai" when none is set.
                            DetailListItem(
                                title = item.noTrx ?: "Pelunasan",
                                subtitle = strings.cashLabel + ": " + (item.cara ?: "Tunai"),
                                amount = formatCurrency(item.bayar),
                                color = successSoft
                            )
                        }
                        is snr.keikopos.models.piutang.PiutangModel -> {
                            // The subtitle falls back to the generic customer label when the name
                            // is missing.
                            DetailListItem(
                                title = item.noTrx ?: "Pelunasan",
                                subtitle = item.namaPelanggan ?: strings.customerLabel,
                                amount = formatCurrency(item.bayar),
                                color = successSoft
                            )
                        }
                    }
                }
            }
        }
    }





    // --- SHEETS IMPLEMENTATION ---


    CommonResponsiveSheet(show = showNonTunaiSheet, onDismiss = { showNonTunaiSheet = false }) {
        // Clicking a row stores it in selectedTransactionForReceipt, which opens the receipt
        // modal.
        TodayTransactionsContent(
            title = "Penjualan Non-Tunai",
            transactions = nonTunaiList,
            isLoading = isLoadingNonTunai,
            onDismiss = { showNonTunaiSheet = false },
            onItemClick = { selectedTransactionForReceipt = it }
        )
    }

    CommonResponsiveSheet(show = showJualKreditSheet, onDismiss = { showJualKreditSheet = false }) {
        // Credit sales also open the receipt modal when a row is clicked.
        TodayTransactionsContent(
            title = "Penjualan Kredit (Piutang)",
            transactions = jualKreditList,
            isLoading = isLoadingJualKredit,
            onDismiss = { showJualKreditSheet = false },
            onItemClick = { selectedTransactionForReceipt = it }
        )
    }

    // Sheet for the combined list built by loadBeliBayar.
    CommonResponsiveSheet(show = showBeliBayarSheet, onDismiss = { showBeliBayarSheet = false }) {
        GenericDetailContent(
            title = "Beli & Bayar Hutang",
            isLoading = isLoadingBeliBayar,
            onDismiss = { showBeliBayarSheet = false }
        ) {
            // An empty list gets a message saying there is no spending today.
            if (beliBayarList.isEmpty()) {
                Text("Tidak ada transaksi pengeluaran hari ini", modifier = Modifier.padding(CommonUiDimens.spacingMd))
            } else {
                // Rows are matched by type, because the list mixes purchases and debt payments.
                beliBayarList.forEach { item ->
                    when (item) {
                        is BeliHeadModel -> {
                            // Example: a cash purchase with tunai 50,000 and nonTunai 25,000 shows
                            // 75,000, and a null side counts as 0.
                            DetailListItem(
                                title = item.noTrx ?: "Beli",
                                subtitle = "Pembelian Cash: " + (item.namaSupplier ?: "Umum"),
                                amount = formatCurrency((item.tunai ?: 0.0) + (item.nonTunai ?: 0.0)),
                                color = errorSoft
                            )
                        }
                        is HutangModel -> {
                            // Debt payments show the paid amount, with the supplier name or
                            // "Umum".
                            DetailListItem(
                                title = item.noTrx,
                                subtitle = "Pelunasan Hutang: " + (item.namaSupplier ?: "Umum"),
                                amount = formatCurrency(item.bayar),
                                color = errorSoft
                            )
                        }
                    }
                }
            }
        }
    }

    // On selection the id is saved under "dashboard_user_id" so the next launch picks it up.
    // Setting user triggers a refresh and, if the id changed, the list loaders. Clearing users
    // closes the dialog before the snackbar shows.
    users?.let { usersList ->
        snr.keikopos.components.UserSelectionDialog(
            users = usersList,
            selectedUserId = user?.userId,
            onUserSelected = { newUser ->
                appPrefs.setItem("dashboard_user_id", newUser.userId)
                user = newUser
                users = null
                dashScope.launch {
                    // A blank cashier name is announced as "Kasir".
                    dashSnackbarHostState.showSnackbar("Beralih ke: ${newUser.userName.ifBlank { "Kasir" }}")
                }
            },
            onDismiss = { users = null }
        )
    }

    // The dialog covers the first load, manual refreshes and background syncs, and its refresh
    // action calls refreshData again.
    if (isLoading || isRefreshing || isSyncing) {
        snr.keikopos.components.KeikoLoadingDialog(
            isSyncing = isSyncing,
            onRefresh = {
                refreshData()
            }
        )
    }
}
