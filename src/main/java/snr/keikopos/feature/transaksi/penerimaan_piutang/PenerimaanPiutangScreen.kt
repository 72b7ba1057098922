/*
 * Draws the customer receivable-payment screen as a form beside a paged history list, with all
 * data held by one PenerimaanPiutangViewModel and every edit forwarded to its methods. The view
 * model moves focus by setting state.focusTarget. A LaunchedEffect then requests focus on the
 * matching FocusRequester and clears the target, so the same target can be set again later. F12
 * and Escape are caught by onPreviewKeyEvent on the Scaffold, which sees key events before the
 * focused child does. The customer search, scanner and supervisor authorization dialogs are
 * composed after the Scaffold, so they are drawn over it.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.transaksi.AmountInput
import snr.keikopos.feature.transaksi.FormAndHistory
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.HistoryPager
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.util.BackHandler
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreenIcons
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangState.FocusTarget

/**
 * Customer receivable payment: customer, one of its open credit sales, amount (cash or non-cash) and
 * note, with the balances before and after; beside it the payment history. F12 saves.
 */
@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is remembered with repositorySwitcher as its key, so a different switcher
    // builds a new view model with fresh state. A change of sessionManager alone keeps the old
    // view model.
    val viewModel = remember(repositorySwitcher) { PenerimaanPiutangViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    BackHandler(enabled = true) { onBack() }

    // Creates one FocusRequester per FocusTarget entry, once per composition. Because the map
    // covers every entry, getValue always finds a requester.
    val focus = remember { FocusTarget.entries.associateWith { FocusRequester() } }
    var showScanner by remember { mutableStateOf(false) }
    // Restarts whenever the target changes. Resetting it to null afterwards is what lets the same
    // target fire again. requestFocus throws when its requester is not attached to a composed
    // node, for example FAKTUR while the invoice list is empty, or NON_TUNAI while non-cash is
    // off. runCatching swallows that.
    LaunchedEffect(state.focusTarget) {
        state.focusTarget?.let { target ->
            runCatching { focus.getValue(target).requestFocus() }
            viewModel.updateFocusTarget(null)
        }
    }

    // Only KeyDown is handled and KeyUp is ignored, so one press of F12 saves once instead of on
    // both down and up. Handled keys return true so no child also reacts to them.
    Scaffold(
        modifier = Modifier.onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) false
            else when (e.key) {
                Key.F12 -> { viewModel.saveTransaction(); true }
                // While the search dialog is open, Escape only closes it. Otherwise Escape leaves
                // the screen.
                Key.Escape -> { if (state.isSearching) viewModel.closeCustomerSearch() else onBack(); true }
                else -> false
            }
        },
        topBar = { CommonTopAppBar(title = "Penerimaan Piutang", subtitle = state.piutangTrx.noTrx, onBack = onBack) },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        FormAndHistory(
            Modifier.padding(pv),
            form = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Typing edits piutangTrx.customer directly without a lookup. Search or
                        // Done runs cekCustomer, which looks up the kode, or opens the search
                        // dialog when the kode is blank after trimming.
                        CommonCompactOutlinedInput(
                            value = state.piutangTrx.customer.orEmpty(),
                            onValueChange = viewModel::onKodeCustomerChanged,
                            label = "Kode Customer",
                            modifier = Modifier.weight(1f).focusRequester(focus.getValue(FocusTarget.KODE_CUSTOMER)),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { viewModel.cekCustomer() }, onDone = { viewModel.cekCustomer() }),
                        )
                        IconButton(onClick = viewModel::openCustomerSearch, content = PenerimaanPiutangScreenIcons.openCustomerSearchIcon)
                        IconButton(onClick = { showScanner = true }, content = PenerimaanPiutangScreenIcons.scanCustomerIcon)
                    }
                    // Shown only once a customer is chosen. The row shows the customer's total
                    // open balance before and after the typed amount, for example 500000 → 300000
                    // after typing 200000.
                    state.selectedCustomer?.let { s ->
                        Text(s.nama, fontWeight = FontWeight.Bold)
                        BalanceRow("Saldo Piutang", state.saldoAwal, state.saldoAkhir)
                    }
                    if (state.listFaktur.isNotEmpty()) {
                        Text("Faktur", style = MaterialTheme.typography.labelMedium)
                        // heightIn caps the invoice list at 180dp so a long list scrolls inside
                        // the form. The FAKTUR focus requester exists only while this list is
                        // composed.
                        LazyColumn(Modifier.heightIn(max = 180.dp).focusRequester(focus.getValue(FocusTarget.FAKTUR))) {
                            // Lazy list keys must be unique, so each invoice noTrx may appear only
                            // once in listFaktur.
                            items(state.listFaktur, key = { it.noTrx }) { f ->
                                val selected = f.noTrx == state.selectedFaktur?.noTrx
                                Row(
                                    Modifier.fillMaxWidth()
                                        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                        .clickable { viewModel.selectFaktur(f) }
                                        .padding(CommonUiDimens.spacingXXs)
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(f.noTrx, fontWeight = FontWeight.SemiBold)
                                        Text(formatDateTimeString(f.tanggal.orEmpty()), style = MaterialTheme.typography.bodySmall)
                                    }
                                    // An invoice with a null remainder is shown as 0.
                                    Text("Sisa ${formatCurrency(f.sisa ?: 0.0)}")
                                }
                            }
                        }
                    }
                    // Shows the chosen invoice's remainder before and after the typed amount. It
                    // is hidden until an invoice is picked, because sisaFakturAkhir stays 0 until
                    // then.
                    if (state.selectedFaktur != null) BalanceRow("Sisa Faktur", state.sisaFakturAwal, state.sisaFakturAkhir)
                    // Pressing Done on the amount moves focus to the bank dropdown for non-cash,
                    // or to the note for cash.
                    AmountInput(
                        state.piutangTrx.bayar, viewModel::onJumlahChanged, "Jumlah Bayar",
                        focusRequester = focus.getValue(FocusTarget.JUMLAH),
                        onDone = { viewModel.updateFocusTarget(if (state.isCardPayment) FocusTarget.NON_TUNAI else FocusTarget.KETERANGAN) }
                    )
                    CommonCompactSwitch(state.isCardPayment, viewModel::onCardPaymentChanged, "Non Tunai")
                    if (state.isCardPayment) {
                        // The EDC list is loaded once when the view model starts, and is empty
                        // until that load finishes or if it fails.
                        val edc = viewModel.edcList
                        // The dropdown works on "bank (noAccount)" labels. The shown value is the
                        // account whose noAccount equals piutangTrx.bank, or an empty string when
                        // none matches. A chosen label is mapped back to the first account with
                        // that same label.
                        CommonExposedDropdown(
                            selectedValue = edc.firstOrNull { it.noAccount == state.piutangTrx.bank }?.let { "${it.bank.orEmpty()} (${it.noAccount})" } ?: "",
                            label = "Non-Tunai (Bank / EDC)",
                            options = edc.map { "${it.bank.orEmpty()} (${it.noAccount})" },
                            onValueChange = { v -> edc.firstOrNull { "${it.bank.orEmpty()} (${it.noAccount})" == v }?.let(viewModel::onBankSelected) },
                            focusRequester = focus.getValue(FocusTarget.NON_TUNAI),
                        )
                    }
                    CommonCompactOutlinedInput(
                        value = state.piutangTrx.keterangan.orEmpty(), onValueChange = viewModel::onKeteranganChanged, label = "Keterangan",
                        modifier = Modifier.fillMaxWidth().focusRequester(focus.getValue(FocusTarget.KETERANGAN))
                    )
                    // Same action as F12. isLoading reflects state.isSaving while the save runs.
                    CommonPrimaryButton("Simpan (F12)", viewModel::saveTransaction, isLoading = state.isSaving)
                    // Resets only the form. The history filter, page and list stay as they are.
                    CommonCompactOutlinedButton("Baru", viewModel::newTransaction, Modifier.fillMaxWidth())
                }
            },
            history = {
                HistoryFilterBar(
                    state.searchTerm, viewModel::onSearchTermChanged, viewModel::loadHistory,
                    state.historyDateFilter, state.historyDateOptions, viewModel::onDateFilterChanged,
                    state.historyStartDate, state.historyEndDate, viewModel::onStartDateChanged, viewModel::onEndDateChanged,
                    PenerimaanPiutangScreenIcons.historySearchIcon, { Icon(Icons.Default.Refresh, "Refresh") }
                )
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    // History rows are keyed by noTrx. Deleted rows are dimmed to half opacity,
                    // struck through, and offer undelete instead of delete.
                    items(state.historyList, key = { it.noTrx }) { item ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXXs).alpha(if (item.isDeleted) 0.5f else 1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${item.noTrx} · ${item.namaCustomer.orEmpty()}", fontWeight = FontWeight.SemiBold,
                                    textDecoration = if (item.isDeleted) TextDecoration.LineThrough else null
                                )
                                Text(
                                    "${formatDateTimeString(item.tanggal.orEmpty())} · Faktur ${item.noJual.orEmpty()} · ${item.cara.orEmpty()} ${item.keterangan.orEmpty()}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Text(formatCurrency(item.bayar), fontWeight = FontWeight.Bold)
                            // Both buttons go through the view model's supervisor authorization
                            // before the row's deleted flag changes.
                            if (item.isDeleted) IconButton(onClick = { viewModel.undeleteHistory(item) }, content = PenerimaanPiutangScreenIcons.undeleteHistoryIcon)
                            else IconButton(onClick = { viewModel.deleteHistory(item) }, content = PenerimaanPiutangScreenIcons.deleteHistoryIcon)
                        }
                        HorizontalDivider()
                    }
                }
                HistoryPager(state.currentPage, state.totalPages, viewModel::onPageChanged, formatCurrency(state.totalSum))
            }
        )
    }

    // term is remembered inside this if, so it is dropped when the dialog closes and starts empty
    // on the next open. That matches openCustomerSearch, which loads results for "".
    if (state.isSearching) {
        var term by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = viewModel::closeCustomerSearch,
            title = { Text("Cari Customer") },
            text = {
                Column {
                    // Each keystroke starts a new customer search, and its results replace
                    // customerOptions.
                    CommonCompactOutlinedInput(
                        value = term, onValueChange = { term = it; viewModel.onCustomerSearch(it) }, placeholder = "Kode / nama customer",
                        modifier = Modifier.fillMaxWidth(), leadingIcon = PenerimaanPiutangScreenIcons.customerSearchFieldIcon,
                        trailingIcon = { IconButton(onClick = { term = ""; viewModel.onCustomerSearch("") }, content = PenerimaanPiutangScreenIcons.clearCustomerSearchIcon) }
                    )
                    LazyColumn(Modifier.heightIn(max = 400.dp).padding(top = 8.dp)) {
                        // Each option pairs a customer with its open balance. Tapping one calls
                        // selectCustomer, which also closes the dialog by clearing isSearching.
                        items(viewModel.customerOptions, key = { it.first.kode }) { (s, saldo) ->
                            Row(Modifier.fillMaxWidth().clickable { viewModel.selectCustomer(s) }.padding(vertical = 6.dp)) {
                                Text("${s.kode} - ${s.nama}", Modifier.weight(1f))
                                Text(formatCurrency(saldo), fontWeight = FontWeight.Bold)
                            }
                            HorizontalDivider()
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = viewModel::closeCustomerSearch) { Text("Tutup") } }
        )
    }

    // A scanned code takes the same path as typing the kode and pressing Search: it is written
    // into the customer field, then looked up with cekCustomer.
    if (showScanner) {
        ScannerDialog(onDismiss = { showScanner = false }, onScan = { code ->
            showScanner = false
            viewModel.onKodeCustomerChanged(code)
            viewModel.cekCustomer()
        })
    }

    // Composed on every pass with state.authState, which the view model's SupervisorAuth updates
    // during delete and undelete.
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )
}

/** A balance before and after the payment being written. */
@Composable
private fun BalanceRow(label: String, awal: Double, akhir: Double) {
    // The amount text turns to the error color when the after-balance is negative, for example
    // 100000 → -50000 when the amount exceeds the balance.
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text("${formatCurrency(awal)} → ${formatCurrency(akhir)}", fontWeight = FontWeight.Bold, color = if (akhir < 0) MaterialTheme.colorScheme.error else Color.Unspecified)
    }
}
