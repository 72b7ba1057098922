/*
 * Builds the stock opname screen around one StockOpnameViewModel. The screen reads viewModel.state
 * on each composition and sends every edit, check, save and history action back as a view-model
 * call. Focus moves are requested by writing a FocusTarget into state, which a LaunchedEffect here
 * turns into a FocusRequester call and then clears. FormAndHistory lays out an input card and a
 * history card, while the authorisation and scanner dialogs sit outside the Scaffold. Only the
 * physical count keeps its own text state, inside the input card.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.transaksi.FormAndHistory
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.StockOpnameModel

/**
 * Stock opname: count an item at a location, see the difference to the system stock and save it,
 * which sets the stock to the count. The history beside it lists the counts; deleting or restoring
 * one needs the "Editing" right or a supervisor's authorisation.
 */
@Composable
fun StockOpnameScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is keyed only on repositorySwitcher. A new switcher builds a new view model,
    // but a different sessionManager alone keeps the existing one.
    val viewModel = remember(repositorySwitcher) { StockOpnameViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    // There is one requester per focusable field, each attached in StockOpnameInputCard;
    // requestFocus works only after its field has composed.
    val kodeFocus = remember { FocusRequester() }
    val sekarangFocus = remember { FocusRequester() }
    val keteranganFocus = remember { FocusRequester() }
    // This is a screen-local flag rather than view-model state; only the kode field's scan icon
    // sets it.
    var showScanner by remember { mutableStateOf(false) }

    // Keyed on Unit, so history loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadHistory() }

    LaunchedEffect(state.focusTarget) {
        // Null means no request is pending. It is also the value written back below, so the rerun
        // caused by that reset stops here.
        val target = state.focusTarget ?: return@LaunchedEffect
        // requestFocus throws when its requester is not attached to a composed field. runCatching
        // drops that failure, and the target is still cleared.
        runCatching {
            when (target) {
                StockOpnameState.FocusTarget.KODE_BARANG -> kodeFocus.requestFocus()
                StockOpnameState.FocusTarget.SEKARANG -> sekarangFocus.requestFocus()
                StockOpnameState.FocusTarget.KETERANGAN -> keteranganFocus.requestFocus()
            }
        }
        // Clearing the target lets the same field be requested again. If the target stayed
        // KETERANGAN, a second KETERANGAN request would not change the key and the effect would
        // not rerun.
        viewModel.updateFocusTarget(null)
    }

    Scaffold(
        topBar = { CommonTopAppBar(title = "Stock Opname", subtitle = "Penyesuaian stok hasil hitung fisik", onBack = onBack) },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        FormAndHistory(
            Modifier.padding(pv),
            form = { StockOpnameInputCard(state, viewModel, kodeFocus, sekarangFocus, keteranganFocus) { showScanner = true } },
            history = { StockOpnameHistoryCard(state, viewModel) }
        )
    }

    // It is composed with no condition here, so whether it appears depends only on how
    // AuthorizationDialog treats authState.
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    // The dialog is closed first, then the scanned code goes to onKodeBrgChanged, and only after
    // that does cekBarang run. That is the same check used by the Search key and the check button.
    if (showScanner) {
        ScannerDialog(onDismiss = { showScanner = false }, onScan = { code ->
            showScanner = false
            viewModel.onKodeBrgChanged(code)
            viewModel.cekBarang()
        })
    }
}

/** Location, item kode, the system stock, the count, its difference and value, and SIMPAN. */
@Composable
private fun StockOpnameInputCard(
    state: StockOpnameState,
    viewModel: StockOpnameViewModel,
    kodeFocus: FocusRequester,
    sekarangFocus: FocusRequester,
    keteranganFocus: FocusRequester,
    onScan: () -> Unit
) {
    val opname = state.opname
    // The count is typed as text; a new item or number starts from the count the view model holds.
    var sekarangText by remember(opname.noSO, opname.kodeBarang) { mutableStateOf(formatInputNumber(opname.sekarang ?: 0.0)) }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Text("No. SO: ${opname.noSO}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        // Each location is labelled by nama, or by kode when nama is null. The shown value is the
        // label of the location whose kode equals selectedLokasi; if none matches, it is
        // selectedLokasi itself, or empty when that is null. Picking a label passes the kode of
        // the first location with that label, so duplicate labels always resolve to the first one.
        // Example: nama null with kode "L2" gives the label "L2", and picking it calls
        // onLokasiChanged("L2").
        CommonExposedDropdown(
            selectedValue = state.listLokasi.firstOrNull { it.kode == state.selectedLokasi }?.let { it.nama ?: it.kode }
                ?: state.selectedLokasi.orEmpty(),
            label = "Lokasi",
            options = state.listLokasi.map { it.nama ?: it.kode },
            onValueChange = { label -> state.listLokasi.firstOrNull { (it.nama ?: it.kode) == label }?.let { viewModel.onLokasiChanged(it.kode) } },
            modifier = Modifier.fillMaxWidth()
        )
        // This field is bound to state.kodeBarang, the typed text, not to opname.kodeBarang; the
        // IME Search action runs the same cekBarang as the check icon.
        CommonCompactOutlinedInput(
            value = state.kodeBarang,
            onValueChange = viewModel::onKodeBrgChanged,
            label = "Kode Barang",
            modifier = Modifier.fillMaxWidth().focusRequester(kodeFocus),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.cekBarang() }),
            trailingIcon = {
                Row {
                    // Each getter returns a composable that the trailing () invokes in place.
                    // onScan sets the showScanner flag owned by StockOpnameScreen.
                    IconButton(onClick = onScan) { StockOpnameScreenIcons.getScanBarangIcon()() }
                    IconButton(onClick = { viewModel.cekBarang() }) { StockOpnameScreenIcons.getCekBarangIcon()() }
                    IconButton(onClick = { viewModel.newTransaction() }) { StockOpnameScreenIcons.getNewTransactionIcon()() }
                }
            }
        )
        Text(opname.namaBarang ?: "-", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // The field is read-only, with an empty onValueChange; a null system stock is shown as
            // formatCurrency(0.0).
            CommonCompactOutlinedInput(
                value = formatCurrency(opname.sebelum ?: 0.0), onValueChange = {}, label = "Stok Sistem",
                modifier = Modifier.weight(1f), readOnly = true, textAlign = TextAlign.End
            )
            CommonCompactOutlinedInput(
                value = sekarangText,
                onValueChange = {
                    sekarangText = it
                    viewModel.onSekarangChanged(it.toDoubleLocale())
                },
                label = "Stok Fisik",
                modifier = Modifier.weight(1f).focusRequester(sekarangFocus),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(StockOpnameState.FocusTarget.KETERANGAN) }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Selisih and total are not computed in this card; both are read-only and show
            // formatCurrency(0.0) when null.
            CommonCompactOutlinedInput(
                value = formatCurrency(opname.selisih ?: 0.0), onValueChange = {}, label = "Selisih",
                modifier = Modifier.weight(1f), readOnly = true, textAlign = TextAlign.End
            )
            CommonCompactOutlinedInput(
                value = formatCurrency(opname.total ?: 0.0), onValueChange = {}, label = "Total (Selisih × HPP)",
                modifier = Modifier.weight(1f), readOnly = true, textAlign = TextAlign.End
            )
        }
        // A null keterangan shows as empty. onDone calls the same saveTransaction as SIMPAN.
        CommonCompactOutlinedInput(
            value = opname.keterangan.orEmpty(),
            onValueChange = viewModel::onKeteranganChanged,
            label = "Keterangan",
            modifier = Modifier.fillMaxWidth().focusRequester(keteranganFocus),
            keyboardActions = KeyboardActions(onDone = { viewModel.saveTransaction() })
        )
        // The button checks opname.kodeBarang, not the typed state.kodeBarang, so typed text alone
        // does not enable it. While isSaving is true it stays disabled and shows its loading
        // state.
        CommonCompactButton(
            text = "SIMPAN",
            onClick = { viewModel.saveTransaction() },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.Save,
            isLoading = state.isSaving,
            enabled = !opname.kodeBarang.isNullOrBlank() && !state.isSaving
        )
    }
}

/** The counts of the chosen period, searchable by number, kode or name. */
@Composable
private fun StockOpnameHistoryCard(state: StockOpnameState, viewModel: StockOpnameViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Text("Riwayat Stock Opname", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The arguments are positional, so their order must follow HistoryFilterBar's parameters.
        // loadHistory is the only fetch passed in, so refreshing uses the same call the screen
        // makes on entry.
        HistoryFilterBar(
            state.searchTerm, viewModel::onSearchTermChanged, viewModel::loadHistory,
            state.historyDateFilter, state.historyDateOptions, viewModel::onDateFilterChanged,
            state.historyStartDate, state.historyEndDate, viewModel::onStartDateChanged, viewModel::onEndDateChanged,
            StockOpnameScreenIcons.getHistorySearchIcon(), StockOpnameScreenIcons.getHistoryRefreshIcon(),
            placeholder = "Cari No. SO / Barang"
        )
        HorizontalDivider()
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.listHistory) { item -> StockOpnameHistoryRow(item, viewModel) }
            // The placeholder is added only when the list is empty, so it never appears alongside
            // rows.
            if (state.listHistory.isEmpty()) {
                item { Text("Belum ada stock opname", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(CommonUiDimens.spacingMd)) }
            }
        }
    }
}

/**
 * Shows one history entry, followed by its own divider.
 */
@Composable
private fun StockOpnameHistoryRow(item: StockOpnameModel, viewModel: StockOpnameViewModel) {
    // alpha changes only drawing, so a dimmed deleted row and its restore button still respond to
    // clicks.
    Row(
        Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs).alpha(if (item.isDeleted) 0.5f else 1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                item.noSO, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                textDecoration = if (item.isDeleted) TextDecoration.LineThrough else null
            )
            // A null kode or name becomes an empty string, and the separator stays in place.
            Text("${item.kodeBarang.orEmpty()} · ${item.namaBarang.orEmpty()}", style = MaterialTheme.typography.bodySmall)
            Text(
                "${formatDateTimeString(item.tanggal.orEmpty())} · ${item.idLokasi.orEmpty()}",
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Each null figure becomes 0.0 before formatting, so a missing value reads the same as
            // a real zero.
            Text("${formatCurrency(item.sebelum ?: 0.0)} → ${formatCurrency(item.sekarang ?: 0.0)}", style = MaterialTheme.typography.bodySmall)
            Text("Selisih ${formatCurrency(item.selisih ?: 0.0)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text(formatCurrency(item.total ?: 0.0), style = MaterialTheme.typography.labelSmall)
        }
        // The button follows isDeleted: deleted rows offer undelete and live rows offer delete,
        // and each passes the whole StockOpnameModel to the view model.
        if (item.isDeleted) {
            IconButton(onClick = { viewModel.undeleteHistory(item) }) { StockOpnameScreenIcons.getUndeleteHistoryIcon()() }
        } else {
            IconButton(onClick = { viewModel.deleteHistory(item) }) { StockOpnameScreenIcons.getDeleteHistoryIcon()() }
        }
    }
    // Emitted after the Row in the same item, so every entry gets its own divider, the last one
    // included.
    HorizontalDivider()
}
