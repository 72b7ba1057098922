package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.JualHeadModel

// Private state getters and setters used by the dashboard's lambdas.

private fun getSortColumn186(sortColumnState: MutableState<String>): String { return sortColumnState.value }
/**
 * Each setter writes straight into the passed state holder, so any composable reading that holder
 * is recomposed; no check or conversion happens on the way.
 */
private fun setSortColumn186(sortColumnState: MutableState<String>, value: String) { sortColumnState.value = value }
private fun getSortAscending186(sortAscendingState: MutableState<Boolean>): Boolean { return sortAscendingState.value }
private fun setSortAscending186(sortAscendingState: MutableState<Boolean>, value: Boolean) { sortAscendingState.value = value }
/**
 * This pair works on its own sort column and direction, separate from the pair above, so sorting
 * one table never changes the other.
 */
private fun getSortColumn202(sortColumnState: MutableState<String>): String { return sortColumnState.value }
private fun setSortColumn202(sortColumnState: MutableState<String>, value: String) { sortColumnState.value = value }
private fun getSortAscending202(sortAscendingState: MutableState<Boolean>): Boolean { return sortAscendingState.value }
private fun setSortAscending202(sortAscendingState: MutableState<Boolean>, value: Boolean) { sortAscendingState.value = value }
/**
 * Today's and this month's summaries live in separate holders, so refreshing one leaves the
 * other's value untouched.
 */
private fun getTodayData(todayDataState: MutableState<DashboardModel>): DashboardModel { return todayDataState.value }
private fun setTodayData(todayDataState: MutableState<DashboardModel>, value: DashboardModel) { todayDataState.value = value }
private fun getMonthData(monthDataState: MutableState<DashboardModel>): DashboardModel { return monthDataState.value }
private fun setMonthData(monthDataState: MutableState<DashboardModel>, value: DashboardModel) { monthDataState.value = value }
/** Transaksi terakhir (dashboard) */
private fun getRecentTransactions(recentTransactionsState: MutableState<List<RecentTransactionItem>>): List<RecentTransactionItem> { return recentTransactionsState.value }
/**
 * The list is stored as given. Readers see a change only when a new list is assigned, because the
 * state tracks reassignment of value and not edits made inside a list.
 */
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
/**
 * The primitive double state is read and written through doubleValue, so point totals are kept
 * without boxing into Double objects.
 */
private fun setTotalPoints(totalPointsState: MutableDoubleState, value: Double) { totalPointsState.doubleValue = value }
private fun getPenukaranPoint(penukaranPointState: MutableDoubleState): Double { return penukaranPointState.doubleValue }
private fun setPenukaranPoint(penukaranPointState: MutableDoubleState, value: Double) { penukaranPointState.doubleValue = value }
private fun getIsLoadingDashboard(isLoadingDashboardState: MutableState<Boolean>): Boolean { return isLoadingDashboardState.value }
/**
 * Nothing here ties a loading flag to the data it guards; the caller must clear it itself,
 * including when a load fails, or it stays true.
 */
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
private fun getMonthPage(monthPageState: MutableIntState): Int { return monthPageState.intValue }
/**
 * Page numbers are stored as given, with no lower or upper bound; zero or a negative value is kept
 * as is.
 */
private fun setMonthPage(monthPageState: MutableIntState, value: Int) { monthPageState.intValue = value }
private fun getShowPiutangSheet(showPiutangSheetState: MutableState<Boolean>): Boolean { return showPiutangSheetState.value }
private fun setShowPiutangSheet(showPiutangSheetState: MutableState<Boolean>, value: Boolean) { showPiutangSheetState.value = value }
private fun getPiutangCustomerList(piutangCustomerListState: MutableState<List<CustomerModel>>): List<CustomerModel> { return piutangCustomerListState.value }
private fun setPiutangCustomerList(piutangCustomerListState: MutableState<List<CustomerModel>>, value: List<CustomerModel>) { piutangCustomerListState.value = value }
private fun getIsLoadingPiutang(isLoadingPiutangState: MutableState<Boolean>): Boolean { return isLoadingPiutangState.value }
private fun setIsLoadingPiutang(isLoadingPiutangState: MutableState<Boolean>, value: Boolean) { isLoadingPiutangState.value = value }
/**
 * The piutang list keeps its own page counter, so paging through customers leaves the month sales
 * page unchanged.
 */
private fun getPiutangPage(piutangPageState: MutableIntState): Int { return piutangPageState.intValue }
private fun setPiutangPage(piutangPageState: MutableIntState, value: Int) { piutangPageState.intValue = value }
// STATE — untuk "Laba" sheet (hari ini)
private fun getShowLabaSheet(showLabaSheetState: MutableState<Boolean>): Boolean { return showLabaSheetState.value }
private fun setShowLabaSheet(showLabaSheetState: MutableState<Boolean>, value: Boolean) { showLabaSheetState.value = value }
// STATE — untuk "Laba Per Barang" sheet (hari ini)
private fun getShowLabaDetailBarangSheet(showLabaDetailBarangSheetState: MutableState<Boolean>): Boolean { return showLabaDetailBarangSheetState.value }
/**
 * Sheet visibility flags are independent booleans; nothing here closes one sheet when another
 * opens, so several can be true at once.
 */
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
/**
 * One flag serves both laba per barang lists, today and this month, so loading either one sets the
 * same flag the other's sheet would read.
 */
private fun getIsLoadingLabaBarang(isLoadingLabaBarangState: MutableState<Boolean>): Boolean { return isLoadingLabaBarangState.value }
private fun setIsLoadingLabaBarang(isLoadingLabaBarangState: MutableState<Boolean>, value: Boolean) { isLoadingLabaBarangState.value = value }
