package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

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
    val strings = LocalAppStrings.current
    val haptic = LocalHapticFeedback.current
    
    // Runs again whenever initialContent changes, so the parameter overrides any local change to
    // showContent at that point.
    LaunchedEffect(initialContent) {
        showContent = initialContent
    }

    // Rebuilt only when context changes, so the onUserSelected write below goes to the same
    // preferences object across recompositions.
    val appPrefs = remember(context) { AppPreferences(context) }
    val jualRepo = remember { JualRepository() }
    val beliRepo = remember { BeliRepository() }

    val scope = rememberCoroutineScope()
    
    // Sheet tracking
    var sheetState by remember { mutableStateOf<SelectedSheetType?>(null) }
    
    // Individual sheet visibility
    var showPiutangPiutangSheet by remember { mutableStateOf(false) }
    var showPiutangHutangSheet by remember { mutableStateOf(false) }
    var showPiutangBayarSheet by remember { mutableStateOf(false) }
    var showBeliBayarSheet by remember { mutableStateOf(false) }
    var showNonTunaiSheet by remember { mutableStateOf(false) }
    var showJualKreditSheet by remember { mutableStateOf(false) }

    // --- Grouped Data States ---
    // Piutang
    var piutangPiutangList by remember { mutableStateOf<List<snr.keikopos.models.piutang.PiutangModel>>(emptyList()) }
    var isLoadingPiutangPiutang by remember { mutableStateOf(false) }
    var piutangHutangList by remember { mutableStateOf<List<snr.keikopos.models.piutang.HutangModel>>(emptyList()) }
    var isLoadingPiutangHutang by remember { mutableStateOf(false) }
    var piutangBayarList by remember { mutableStateOf<List<Any>>(emptyList()) }
    var isLoadingPiutangBayar by remember { mutableStateOf(false) }
    
    // Pembelian
    var beliBayarList by remember { mutableStateOf<List<Any>>(emptyList()) } // Cash Buy + Paying Debt
    var isLoadingBeliBayar by remember { mutableStateOf(false) }

    // Penjualan
    var nonTunaiList by remember { mutableStateOf<List<JualHeadModel>>(emptyList()) }
    var isLoadingNonTunai by remember { mutableStateOf(false) }
    var jualKreditList by remember { mutableStateOf<List<JualHeadModel>>(emptyList()) }
    var isLoadingJualKredit by remember { mutableStateOf(false) }

    // Loaders
    fun loadPiutangPiutang(userId: String) {
        scope.launch {
            isLoadingPiutangPiutang = true
            val result = snr.keikopos.models.piutang.PiutangRepository().getTodayCreditSales(userId)
            // On failure the previous list stays on screen. The loading flag is cleared on success
            // or failure, since onSuccess does not throw here.
            result.onSuccess { piutangPiutangList = it }
            isLoadingPiutangPiutang = false
        }
    }

    fun loadPiutangHutang(userId: String) {
        scope.launch {
            isLoadingPiutangHutang = true
            val result = snr.keikopos.models.piutang.PiutangRepository().getTodayCreditBuys(userId)
            result.onSuccess { piutangHutangList = it }
            isLoadingPiutangHutang = false
        }
    }

    fun loadPiutangBayar(userId: String) {
        scope.launch {
            isLoadingPiutangBayar = true
            val result = snr.keikopos.models.piutang.PiutangRepository().getTodayPaymentsPiutang(userId)
            result.onSuccess { piutangBayarList = it }
            isLoadingPiutangBayar = false
        }
    }

    fun loadBeliBayar(userId: String) {
        scope.launch {
            isLoadingBeliBayar = true
            // 1. Fetch Cash Buys
            val beliDeferred = async { beliRepo.getTodayBeliCash(userId) }
            // 2. Fetch Paying Debts
            val hutangDeferred = async { beliRepo.getTodayHutang(userId) }
            
            // Both asyncs start before either await, so the two fetches overlap. Awaiting in this
            // order only fixes which result is read first.
            val beliResult = beliDeferred.await()
            val hutangResult = hutangDeferred.await()
            
            // The list mixes BeliHeadModel and HutangModel rows, hence List<Any>. Cash buys come
            // first, then debt payments. A failed call drops only its own rows.
            val combined = mutableListOf<Any>()
            beliResult.onSuccess { combined.addAll(it) }
            hutangResult.onSuccess { combined.addAll(it) }
            
            // Replaces the previous list even when both calls fail, so a double failure shows the
            // empty message instead of stale rows, unlike the other loaders.
            beliBayarList = combined
            isLoadingBeliBayar = false
        }
    }

    fun loadNonTunai(userId: String) {
        scope.launch {
            isLoadingNonTunai = true
            val result = jualRepo.getTodayNonTunaiSales(userId)
            result.onSuccess { nonTunaiList = it }
            isLoadingNonTunai = false
        }
    }

    fun loadJualKredit(userId: String) {
        scope.launch {
            isLoadingJualKredit = true
            val result = jualRepo.getTodayKreditSales(userId)
            result.onSuccess { jualKreditList = it }
            isLoadingJualKredit = false
        }
    }

    // Keyed on the user id, so switching users reloads every section. A null id skips loading and
    // leaves the current lists as they are.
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

    val pembelianItems = listOf(
        MenuItem(PosIcons.Money, "Beli & Bayar Hutang", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.BeliBayar
            loadBeliBayar(user?.userId ?: return@MenuItem)
        }),
    )

    val penjualanItems = listOf(
        MenuItem(PosIcons.BarChartHorizontal, "Penjualan Non-Tunai", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.NonTunai
            loadNonTunai(user?.userId ?: return@MenuItem)
        }),
        MenuItem(PosIcons.BarChartHorizontal, "Penjualan Kredit (Piutang)", count = 0, isSmall = true, onClick = {
            sheetState = SelectedSheetType.JualKredit
            loadJualKredit(user?.userId ?: return@MenuItem)
        })
    )

    // Reusable Receipt Modal
    selectedTransactionForReceipt?.let { sale ->
        ReceiptModal(
            saleData = sale,
            namaToko = user?.cabangNama ?: "KeikoSystem",
            onDismiss = { selectedTransactionForReceipt = null }
        )
    }

    if (showBahanBayarSheet) {
        MaintenanceDialog(onDismiss = { showBahanBayarSheet = false })
    }
    CommonResponsiveSheet(show = showPiutangBayarSheet, onDismiss = { showPiutangBayarSheet = false }) {
        GenericDetailContent(
            title = "Pelunasan Piutang",
            isLoading = isLoadingPiutangBayar,
            onDismiss = { showPiutangBayarSheet = false }
        ) {
            if (piutangBayarList.isEmpty()) {
                Text("Tidak ada pelunasan hari ini", modifier = Modifier.padding(CommonUiDimens.spacingMd))
            } else {
                // The when has no else branch, so items that are neither BeliHayar model type
                // render nothing.
                piutangBayarList.forEach { item ->
                    when (item) {
                        is snr.keikopos.models.piutang.BayarPiutangModel -> {
                            DetailListItem(
                                title = item.noTrx ?: "Pelunasan",
                                subtitle = strings.cashLabel + ": " + (item.cara ?: "Tunai"),
                                amount = formatCurrency(item.bayar),
                                color = successSoft
                            )
                        }
                        is snr.keikopos.models.piutang.PiutangModel -> {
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
        TodayTransactionsContent(
            title = "Penjualan Non-Tunai",
            transactions = nonTunaiList,
            isLoading = isLoadingNonTunai,
            onDismiss = { showNonTunaiSheet = false }
        )
    }

    CommonResponsiveSheet(show = showJualKreditSheet, onDismiss = { showJualKreditSheet = false }) {
        TodayTransactionsContent(
            title = "Penjualan Kredit (Piutang)",
            transactions = jualKreditList,
            isLoading = isLoadingJualKredit,
            onDismiss = { showJualKreditSheet = false }
        )
    }

    CommonResponsiveSheet(show = showBeliBayarSheet, onDismiss = { showBeliBayarSheet = false }) {
        GenericDetailContent(
            title = "Beli & Bayar Hutang",
            isLoading = isLoadingBeliBayar,
            onDismiss = { showBeliBayarSheet = false }
        ) {
            if (beliBayarList.isEmpty()) {
                Text("Tidak ada transaksi pengeluaran hari ini", modifier = Modifier.padding(CommonUiDimens.spacingMd))
            } else {
                // Same mixed list as the loader builds. The when has no else branch, so rows of
                // any other type render nothing.
                beliBayarList.forEach { item ->
                    when (item) {
                        is BeliHeadModel -> {
                            DetailListItem(
                                title = item.noTrx ?: "Beli",
                                subtitle = "Pembelian Cash: " + (item.namaSupplier ?: "Umum"),
                                amount = formatCurrency((item.tunai ?: 0.0) + (item.nonTunai ?: 0.0)),
                                color = errorSoft
                            )
                        }
                        is HutangModel -> {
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

    users?.let { usersList ->
        snr.keikopos.components.UserSelectionDialog(
            users = usersList,
            selectedUserId = user?.userId,
            onUserSelected = { newUser ->
                appPrefs.currentUserId = newUser.userId
                dashScope.launch {
                    dashSnackbarHostState.showSnackbar("Beralih ke: ${newUser.nama ?: "Kasir"}")
                }
            }
        )
    }

    // The dialog stays up while any one of the three flags is true.
    if (isLoading || isRefreshing || isSyncing) {
        snr.keikopos.components.KeikoLoadingDialog(
            isSyncing = isSyncing,
            onRefresh = {
                refreshData()
            }
        )
    }
}
