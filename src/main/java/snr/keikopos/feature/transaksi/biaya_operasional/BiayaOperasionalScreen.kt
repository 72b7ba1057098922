/*
 * Shows the operational cost form and its history side by side through FormAndHistory. Every value
 * is read from BiayaOperasionalViewModel.state, and every change goes back through view-model
 * callbacks. The cost type is picked from a filtered suggestion list and then stays locked until
 * it is cancelled; the amount and note follow. The history pane has a filter bar, a paged list in
 * which deleted entries stay visible and can be restored, and the page total. An
 * AuthorizationDialog is composed after the Scaffold.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.remember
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
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.transaksi.AmountInput
import snr.keikopos.feature.transaksi.FormAndHistory
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.HistoryPager
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.util.BackHandler

/** Operational costs (By Operasional): cost type, amount and note, beside the history; F12 saves. */
@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed only on repositorySwitcher: a new switcher builds a fresh view model and drops the
    // form, while a change in sessionManager alone keeps the first one.
    val viewModel = remember(repositorySwitcher) { BiayaOperasionalViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    BackHandler(enabled = true) { onBack() }

    // Keys are handled on the Scaffold in the preview phase, before the focused field sees them.
    // Only KeyDown acts, so the key-up does not save again, and other keys return false so they
    // reach the fields.
    Scaffold(
        modifier = Modifier.onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) false
            else when (e.key) {
                Key.F12 -> { viewModel.saveTransaction(); true }
                Key.Escape -> { onBack(); true }
                else -> false
            }
        },
        topBar = { CommonTopAppBar(title = "Biaya Operasional", subtitle = state.biaya.noTrx, onBack = onBack) },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        FormAndHistory(
            Modifier.padding(pv),
            form = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    // tanggal may be null; the formatter then gets an empty string.
                    Text(formatDateTimeString(state.biaya.tanggal.orEmpty()), style = MaterialTheme.typography.bodySmall)
                    val chosen = state.biaya.kodeBiaya
                    // With a cost type chosen, the field turns read-only and shows "kode - nama",
                    // and its cancel button clears the choice by passing null. With none chosen it
                    // is a search box bound to jenisBiayaSearch. The trailing lambda is wrapped in
                    // parentheses so the if/else yields a nullable composable.
                    CommonCompactOutlinedInput(
                        value = if (chosen != null) "$chosen - ${state.biaya.namaBiaya.orEmpty()}" else state.jenisBiayaSearch,
                        onValueChange = viewModel::onJenisBiayaSearchChanged,
                        label = "Jenis Biaya",
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = chosen != null,
                        leadingIcon = searchIcon,
                        trailingIcon = if (chosen != null) ({ IconButton(onClick = { viewModel.onJenisBiayaSelected(null) }, content = cancelIcon) }) else null,
                    )
                    // Suggestions show only while no type is chosen: a case-insensitive match on
                    // kode or nama, the first 8 in list order. An empty term matches everything,
                    // so the first 8 appear before anything is typed. Clicking one calls
                    // onJenisBiayaSelected.
                    if (chosen == null) {
                        val term = state.jenisBiayaSearch
                        state.jenisBiayaList
                            .filter { it.kode.contains(term, true) || it.nama.orEmpty().contains(term, true) }
                            .take(8)
                            .forEach { jenis ->
                                Text(
                                    "${jenis.kode} - ${jenis.nama.orEmpty()}",
                                    Modifier.fillMaxWidth().clickable { viewModel.onJenisBiayaSelected(jenis) }.padding(CommonUiDimens.spacingXXs),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                    }
                    AmountInput(state.biaya.jumlah, viewModel::onJumlahChanged, "Jumlah")
                    CommonCompactOutlinedInput(
                        value = state.biaya.keterangan.orEmpty(), onValueChange = viewModel::onKeteranganChanged,
                        label = "Keterangan", modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                    // The button and F12 call the same saveTransaction; the F12 path has no
                    // isSaving check of its own.
                    CommonPrimaryButton("Simpan (F12)", viewModel::saveTransaction, isLoading = state.isSaving)
                }
            },
            history = {
                HistoryFilterBar(
                    state.searchTerm, viewModel::onSearchTermChanged, viewModel::loadHistory,
                    state.historyDateFilter, state.historyDateOptions, viewModel::onDateFilterChanged,
                    state.historyStartDate, state.historyEndDate, viewModel::onStartDateChanged, viewModel::onEndDateChanged,
                    searchSmallIcon, refreshIcon
                )
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    // Rows are keyed by noTrx, or by id when noTrx is null, so a row keeps its
                    // place when it is deleted or restored; keys must be unique within the list or
                    // LazyColumn throws.
                    items(state.historyList, key = { it.noTrx ?: it.id }) { item ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXXs).alpha(if (item.isDeleted) 0.5f else 1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A null namaBiaya falls back to the label "Biaya"; deleted rows
                                // are struck through here as well as faded by the alpha above.
                                Text(
                                    item.namaBiaya ?: "Biaya", fontWeight = FontWeight.SemiBold,
                                    textDecoration = if (item.isDeleted) TextDecoration.LineThrough else null
                                )
                                Text(
                                    "${item.noTrx.orEmpty()} · ${formatDateTimeString(item.tanggal.orEmpty())} · ${item.keterangan.orEmpty()}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Text(formatCurrency(item.jumlah), fontWeight = FontWeight.Bold)
                            // The action follows isDeleted: undeleteHistory for a deleted row,
                            // deleteHistory otherwise, each given the whole item.
                            if (item.isDeleted) IconButton(onClick = { viewModel.undeleteHistory(item) }, content = restoreIcon)
                            else IconButton(onClick = { viewModel.deleteHistory(item) }, content = deleteIcon)
                        }
                        HorizontalDivider()
                    }
                }
                HistoryPager(state.currentPage, state.totalPages, viewModel::onPageChanged, formatCurrency(state.totalSum))
            }
        )
    }

    // Composed on every pass, after the Scaffold; it gets state.authState and routes the user
    // choice, password, confirm and close back to the view model.
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )
}
