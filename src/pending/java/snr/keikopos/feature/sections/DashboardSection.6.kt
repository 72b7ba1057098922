package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.theme.accentPeach
import snr.keikopos.theme.successSoft

// This file holds one part of the DashboardSection top-level functions: the hutang and point
// sections with their paging, and the detail lists for hutang, point and piutang.
@Composable
private fun ColumnScope.hutangSection(
    hutangSupplierListState: MutableState<List<SupplierModel>>,
    isLoadingHutangState: MutableState<Boolean>,
    showHutangSheetState: MutableState<Boolean>,
    hutangPageState: MutableIntState
) {
    val hutangSuppliers = hutangSupplierListState.value
    val hutangTotalItems = remember(hutangSuppliers) { hutangSuppliers.size }
    // 100 items per page, at least one page
    val hutangTotalPagesCalc = remember(hutangTotalItems) {
        // Ceiling division: 250 items give (250 + 99) / 100 = 3 pages, and an empty list still
        // reports 1 page.
        if (hutangTotalItems <= 0) 1 else (hutangTotalItems + 99) / 100
    }
    
    GenericDetailContent(
        title = "Daftar Hutang (Supplier)",
        isLoading = isLoadingHutangState.value,
        onDismiss = remember { { showHutangSheetState.value = false } },
        currentPage = hutangPageState.intValue,
        totalPages = hutangTotalPagesCalc,
        onPrev = remember { { if (hutangPageState.intValue > 1) hutangPageState.intValue-- } },
        onNext = remember(hutangTotalPagesCalc) { {
            // The lambda is remembered with the page count as its key, so it is rebuilt when the
            // count changes. Without the key it would keep comparing against the count from its
            // first composition. onPrev reads only the state, so it needs no key.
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
    val pointCustomers = pointCustomerListState.value
    val pointTotalItems = remember(pointCustomers) { pointCustomers.size }
    // 100 items per page, at least one page
    val pointTotalPagesCalc = remember(pointTotalItems) {
        if (pointTotalItems <= 0) 1 else (pointTotalItems + 99) / 100
    }
    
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
    val displayedPoint = remember(pointPageState.intValue, pointCustomerListState.value) {
        // Pages are 1-based, so page 3 starts at index 200 and shows items 200 to 299. A page past
        // the end gives an empty slice, since drop and take do not throw on short lists.
        val start = (pointPageState.intValue - 1) * 100
        pointCustomerListState.value.drop(start).take(100)
    }
    displayedPoint.forEach { customer ->
        DetailListItem(
            title = customer.nama.ifBlank { customer.kode },
            subtitle = customer.telepon ?: "No Phone",
            amount = "${formatNumber(customer.point ?: 0.0)} Pts",
            amountColor = successSoft
        )
    }
}

@Composable
private fun ColumnScope.internalPiutangSection(
    piutangBayarListState: MutableState<List<PiutangModel>>
) {
    // Piutang payments are shown in full, with no paging.
    piutangBayarListState.value.forEach { bayar ->
        DetailListItem(
            title = bayar.noTrx,
            subtitle = bayar.namaCustomer ?: "Umum",
            amount = formatCurrency(bayar.bayar),
            amountColor = successSoft
        )
    }
}

@Composable
private fun ColumnScope.internalHutangSection(
    supplierListState: MutableState<List<SupplierModel>>,
    pageState: MutableIntState
) {
    // This uses the same 100-item slicing as the point list. The slice is recomputed when either
    // the page or the list instance changes.
    val displayed = remember(pageState.intValue, supplierListState.value) {
        val start = (pageState.intValue - 1) * 100
        supplierListState.value.drop(start).take(100)
    }
    displayed.forEach { supplier ->
        DetailListItem(
            title = supplier.nama.ifBlank { supplier.kode },
            subtitle = supplier.telepon ?: "No Phone",
            amount = formatCurrency(supplier.totalHutang ?: 0.0),
            amountColor = accentPeach
        )
    }
}
