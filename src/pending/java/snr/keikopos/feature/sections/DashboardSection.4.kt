package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.StockModel

@Composable
private fun ColumnScope.PiutangSheet(
    piutangCustomerList: MutableState<List<CustomerModel>>, isLoadingPiutang: MutableState<Boolean>, showPiutangSheet: MutableState<Boolean>, piutangPage: MutableIntState
) {
    // Recomputed only when the state holds a list that is not equal to the previous one.
    val totalItems = remember(piutangCustomerList.value) { piutangCustomerList.value.size }
    // 100 rows per page, at least one page even when empty
    val totalPagesCalc = remember(totalItems) { if (totalItems <= 0) 1 else (totalItems + 99) / 100 }

    // Pages are 1-based, so going back stops at page 1. Moving forward is handed to
    // piutangPageChanged along with the computed page count.
    GenericDetailContent(
        title = "Daftar Piutang (Customer)",
        isLoading = isLoadingPiutang.value,
        onClose = { showPiutangSheet.value = false },
        currentPage = piutangPage.intValue,
        totalPages = totalPagesCalc,
        onPrevPage = { if (piutangPage.intValue > 1) piutangPage.intValue -= 1 },
        onNextPage = { piutangPageChanged(totalPagesCalc, piutangPage) }
    ) { piutangDetailContent(piutangCustomerList, piutangPage, this) }
}

@Composable
private fun ColumnScope.LabaSheet(
    todayData: MutableState<DashboardModel>, labaSource: MutableState<String>, penukaranPoint: MutableDoubleState, showLabaSheet: MutableState<Boolean>
) {
    // Both laba detail sheets read the same penukaranPoint state.
    LabaDetailContent(date = todayData.value, title = labaSource.value, penukaranPoint = penukaranPoint.doubleValue, onClose = { showLabaSheet.value = false })
}

@Composable
private fun ColumnScope.LabaBarangSheet(
    labaBarangList: MutableState<List<StockModel>>, isLoadingLabaBarang: MutableState<Boolean>, labaSource: MutableState<String>, showLabaDetailBarangSheet: MutableState<Boolean>
) {
    LabaBarangDetailContent(stockList = labaBarangList.value, isLoading = isLoadingLabaBarang.value, title = labaSource.value, onClose = { showLabaDetailBarangSheet.value = false })
}

@Composable
private fun ColumnScope.MonthLabaSheet(
    monthData: MutableState<DashboardModel>, penukaranPoint: MutableDoubleState, showMonthLabaSheet: MutableState<Boolean>
) {
    // The month sheets pass a fixed title, while the daily sheets take theirs from labaSource.
    LabaDetailContent(date = monthData.value, title = "Bulan Ini", penukaranPoint = penukaranPoint.doubleValue, onClose = { showMonthLabaSheet.value = false })
}

@Composable
private fun ColumnScope.MonthLabaBarangSheet(
    monthLabaBarangList: MutableState<List<StockModel>>, isLoadingMonthLabaBarang: MutableState<Boolean>, showMonthLabaBarangSheet: MutableState<Boolean>
) {
    LabaBarangDetailContent(stockList = monthLabaBarangList.value, isLoading = isLoadingMonthLabaBarang.value, title = "Bulan Ini", onClose = { showMonthLabaBarangSheet.value = false })
}

@Composable
private fun ColumnScope.StockSheet(
    stockList: MutableState<List<StockModel>>, isLoadingStock: MutableState<Boolean>, stockPage: MutableIntState, showStockSheet: MutableState<Boolean>
) {
    // Same 100-per-page rule as the piutang sheet, recomputed on every recomposition: 250 items
    // give (250 + 99) / 100 = 3 pages, and an empty list still gives 1.
    StockDetailContent(
        stockList = stockList.value,
        isLoading = isLoadingStock.value,
        currentPage = stockPage.intValue,
        totalPages = if (stockList.value.isEmpty()) 1 else (stockList.value.size + 99) / 100,
        onPageChange = { stockPage.intValue = it },
        onClose = { showStockSheet.value = false }
    )
}
