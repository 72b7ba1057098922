package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.models.JualHeadModel

// Sheet content for today's sales; paging is left at the callee's defaults.
@Composable
private fun ColumnScope.DashboardSectionLambda178(todaySalesList: MutableState<List<JualHeadModel>>, isLoadingTodaySales: MutableState<Boolean>, showTodaySalesSheet: MutableState<Boolean>) {
    // onViewAll passes false for showTodaySalesSheet.
    TodayTransactionsContent(title = "Penjualan Hari Ini",
        transactions = DashboardSectionLambda40(todaySalesList = todaySalesList),
        isLoading = DashboardSectionLambda43(isLoadingTodaySales = isLoadingTodaySales),
        onViewAll = { DashboardSectionLambda38(showTodaySalesSheet = showTodaySalesSheet, value = false) })
}

// Sheet content for this month's sales, with paging between 1 and monthTotalPages.
@Composable
private fun ColumnScope.DashboardSectionLambda183(monthTotalPages: Int, monthSalesList: MutableState<List<JualHeadModel>>, isLoadingMonthSales: MutableState<Boolean>, monthPage: MutableIntState, showMonthSalesSheet: MutableState<Boolean>) {
    // The page only moves down while above 1 and only up while below monthTotalPages, so a page
    // that starts in 1..monthTotalPages stays there. With zero or one total pages, next does
    // nothing. onViewAll passes false for showMonthSalesSheet instead of opening a longer list.
    TodayTransactionsContent(title = "Penjualan Bulan Ini",
        transactions = DashboardSectionLambda49(monthSalesList = monthSalesList),
        isLoading = DashboardSectionLambda52(isLoadingMonthSales = isLoadingMonthSales),
        currentPage = DashboardSectionLambda55(monthPage = monthPage),
        totalPages = monthTotalPages,
        onPrevPage = { if (DashboardSectionLambda55(monthPage = monthPage) > 1) DashboardSectionLambda56(monthPage = monthPage, value = DashboardSectionLambda55(monthPage = monthPage) - 1) },
        onNextPage = { if (DashboardSectionLambda55(monthPage = monthPage) < monthTotalPages) DashboardSectionLambda56(monthPage = monthPage, value = DashboardSectionLambda55(monthPage = monthPage) + 1) },
        onViewAll = { DashboardSectionLambda47(showMonthSalesSheet = showMonthSalesSheet, value = false) })
}

// Moves the receivables table to the next page, if there is one.
private fun DashboardSectionLambda186Part4(piutangTotalPagesCalc: Int, piutangPage: MutableIntState) {
    // The strict less-than stops the page at piutangTotalPagesCalc, so a click on the last page
    // does nothing.
    if (DashboardSectionLambda67(piutangPage = piutangPage) < piutangTotalPagesCalc) {
        DashboardSectionLambda68(piutangPage = piutangPage, value = DashboardSectionLambda67(piutangPage = piutangPage) + 1)
    }
}
