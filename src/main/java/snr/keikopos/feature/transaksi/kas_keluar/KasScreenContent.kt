/*
 * Draws one cash screen from a KasViewModel's state and passes every edit back to it as a call, so
 * this composable keeps no state of its own. The form edits state.kas. The history lists
 * state.historyList with the filter bar and the pager, and its edit, delete and restore buttons go
 * through the view model, which may first require the supervisor authorization drawn at the end.
 * The account picker and the authorization dialog sit outside the Scaffold, so they cover the
 * whole screen while their state shows them.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import snr.keikopos.feature.akuntansi.AkunPickerDialog
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.transaksi.AmountInput
import snr.keikopos.feature.transaksi.FormAndHistory
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.HistoryPager
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.util.BackHandler

/** The icons of one cash screen, each screen keeping its own. */
class KasIcons(
    val search: @Composable () -> Unit,
    val cancel: @Composable () -> Unit,
    val searchSmall: @Composable () -> Unit,
    val refresh: @Composable () -> Unit,
    val edit: @Composable () -> Unit,
    val restore: @Composable () -> Unit,
    val delete: @Composable () -> Unit
)

/** Cash entry form (account, amount, note) beside the history of the same kind; F12 saves, Escape goes back. */
@Composable
fun KasScreenContent(viewModel: KasViewModel, title: String, onBack: () -> Unit, icons: KasIcons) {
    /**
     * viewModel.state is snapshot state, so the screen recomposes each time the view model
     * replaces it with a copy.
     */
    val state = viewModel.state
    /**
     * The system back action and Escape both end in onBack, so either one leaves the screen the
     * same way.
     */
    BackHandler(enabled = true) { onBack() }
    /**
     * The chosen account is found by code in the loaded list. It is null while akunList is still
     * loading in the background or the entry has no code, and then the field shows blank.
     */
    val akun = state.akunList.firstOrNull { it.kode == state.kas.kodeAkun }
    /**
     * onPreviewKeyEvent on the Scaffold sees keys before the focused field does, so F12 and Escape
     * work from any input. Returning true consumes the key. Only KeyDown is handled, so one press
     * acts once and the key-up event does not trigger it again.
     */
    Scaffold(
        modifier = Modifier.onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) false
            else when (e.key) {
                Key.F12 -> { viewModel.saveTransaction(); true }
                Key.Escape -> { onBack(); true }
                else -> false
            }
        },
        topBar = { CommonTopAppBar(title = title, subtitle = state.kas.noTrx, onBack = onBack) },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        FormAndHistory(
            Modifier.padding(pv),
            form = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    Text(if (state.isEdit) "Edit ${state.kas.noTrx}" else "Transaksi Baru", fontWeight = FontWeight.Bold)
                    Text(formatDateTimeString(state.kas.tanggal.orEmpty()), style = MaterialTheme.typography.bodySmall)
                    // The account field is read-only and changes only through two icons: the
                    // search icon opens the picker, and the clear icon sets the code to null so
                    // the default account applies. The clear icon appears only while an account is
                    // chosen.
                    CommonCompactOutlinedInput(
                        value = akun?.let { "${it.kode} - ${it.nama}" } ?: "",
                        onValueChange = {},
                        label = "Akun (kosong: akun default)",
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        leadingIcon = { IconButton(onClick = { viewModel.showAkunPicker(true) }, content = icons.search) },
                        trailingIcon = if (akun != null) ({ IconButton(onClick = { viewModel.onAkunSelected(null) }, content = icons.cancel) }) else null,
                    )
                    // The amount is kept as a Double in state, and the check that it is above zero
                    // happens only when saving.
                    AmountInput(state.kas.jumlah, viewModel::onJumlahChanged, "Jumlah")
                    CommonCompactOutlinedInput(
                        value = state.kas.keterangan.orEmpty(), onValueChange = viewModel::onKeteranganChanged,
                        label = "Keterangan", modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                    // The button and F12 share saveTransaction. isLoading follows isSaving, which
                    // the view model sets once validation passes and clears when the save ends.
                    CommonPrimaryButton("Simpan (F12)", viewModel::saveTransaction, isLoading = state.isSaving)
                    // Shown only in edit mode. newTransaction replaces the form with a fresh entry
                    // that has a new id and transaction number.
                    if (state.isEdit) CommonCompactOutlinedButton("Batal Edit", viewModel::newTransaction, Modifier.fillMaxWidth())
                }
            },
            history = {
                HistoryFilterBar(
                    state.searchTerm, viewModel::onSearchTermChanged, viewModel::loadHistory,
                    state.historyDateFilter, state.historyDateOptions, viewModel::onDateFilterChanged,
                    state.historyStartDate, state.historyEndDate, viewModel::onStartDateChanged, viewModel::onEndDateChanged,
                    icons.searchSmall, icons.refresh
                )
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    // Rows are keyed by noTrx, so each row keeps its identity across reloads.
                    // Transaction numbers must be unique within a page, as lazy list keys must be.
                    items(state.historyList, key = { it.noTrx }) { item ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXXs).alpha(if (item.isDeleted) 0.5f else 1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    item.noTrx, fontWeight = FontWeight.SemiBold,
                                    textDecoration = if (item.isDeleted) TextDecoration.LineThrough else null
                                )
                                Text(
                                    "${formatDateTimeString(item.tanggal.orEmpty())} · ${item.keterangan.orEmpty()}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // The account line appears only when the entry has its own account
                                // code. The name is looked up in akunList and left blank if it is
                                // not found.
                                item.kodeAkun?.let { k ->
                                    Text("Akun: $k ${state.akunList.firstOrNull { it.kode == k }?.nama.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            Text(formatCurrency(item.jumlah), fontWeight = FontWeight.Bold)
                            if (item.isDeleted) {
                                IconButton(onClick = { viewModel.undeleteHistory(item) }, content = icons.restore)
                            } else {
                                IconButton(onClick = { viewModel.editHistory(item) }, content = icons.edit)
                                IconButton(onClick = { viewModel.deleteHistory(item) }, content = icons.delete)
                            }
                        }
                        HorizontalDivider()
                    }
                }
                HistoryPager(state.currentPage, state.totalPages, viewModel::onPageChanged, formatCurrency(state.totalSum))
            }
        )
    }

    /**
     * onPick goes to onAkunSelected, which also closes the picker by clearing showAkunPicker.
     */
    if (state.showAkunPicker) {
        AkunPickerDialog(state.akunList, onDismiss = { viewModel.showAkunPicker(false) }, onPick = viewModel::onAkunSelected)
    }
    /**
     * Always composed. Whether it shows depends on authState, which SupervisorAuth in the view
     * model updates.
     */
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )
}
