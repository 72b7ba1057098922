/*
 * Runs the general journal screen, with the entry form and the saved manual entries laid out side
 * by side through FormAndHistory. A view model keyed on the repository switcher holds the form,
 * edit mode, history filters and list, the line being picked and the entry awaiting deletion. The
 * screen renders that state and sends every line edit back by index. F12 and both save buttons
 * call saveJurnal, and Escape leaves. The account picker and delete dialogs are driven by nullable
 * state: non-null shows them, null hides them.
 */
package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.abs
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.akuntansi.AkunPickerDialog
import snr.keikopos.feature.transaksi.AmountInput
import snr.keikopos.feature.transaksi.FormAndHistory
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * General journal: date, note and lines (account, debit or credit) of a manual entry, its totals,
 * and the manual entries saved before; F12 saves, and only a balanced entry is posted.
 */
@Composable
fun JurnalUmumScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed on the switcher only, so a repository switch starts with a fresh form and history.
    val viewModel = remember(repositorySwitcher) { JurnalUmumViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    BackHandler(enabled = true) { onBack() }

    // Preview handlers run before focused children, so F12 and Escape work even while a text field
    // has focus. Returning true keeps the key from reaching that field. Only key-down events act,
    // so one press saves once.
    Scaffold(
        modifier = Modifier.onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) false
            else when (e.key) {
                Key.F12 -> { viewModel.saveJurnal(); true }
                // Escape calls onBack directly, with no prompt about lines not yet saved.
                Key.Escape -> { onBack(); true }
                else -> false
            }
        },
        topBar = {
            CommonTopAppBar(title = "Jurnal Umum", subtitle = state.noJurnal, onBack = onBack) {
                // The top-bar save icon calls the same saveJurnal as F12 and the form button.
                IconButton(onClick = viewModel::saveJurnal, content = simpanIcon)
                IconButton(onClick = onBack, content = closeIcon)
            }
        },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        FormAndHistory(
            Modifier.padding(pv),
            form = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    // The header shows the number of the journal being edited, or a new-entry
                    // title.
                    Text(if (state.isEdit) "Edit ${state.noJurnal}" else "Jurnal Baru", fontWeight = FontWeight.Bold)
                    CommonInputDate(state.tanggal, viewModel::onTanggalChanged, "Tanggal", Modifier.fillMaxWidth())
                    CommonCompactOutlinedInput(
                        value = state.keterangan, onValueChange = viewModel::onKeteranganChanged, label = "Keterangan",
                        modifier = Modifier.fillMaxWidth()
                    )
                    state.lines.forEachIndexed { i, line ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)) {
                            // The field is read-only and ignores typing. An account is chosen only
                            // through the picker opened by the leading icon, which records this
                            // line's index.
                            CommonCompactOutlinedInput(
                                value = if (line.kodeAkun.isBlank()) "" else "${line.kodeAkun} ${line.namaAkun.orEmpty()}",
                                onValueChange = {}, label = "Akun", readOnly = true, modifier = Modifier.weight(1.6f),
                                leadingIcon = { IconButton(onClick = { viewModel.openPicker(i) }, content = searchIconAlt) }
                            )
                            // Each amount edit carries its line index so the view model updates
                            // the right line. Debit and credit are separate fields of the same
                            // line.
                            AmountInput(line.debet, { viewModel.onLineDebet(i, it) }, "Debet", Modifier.weight(1f))
                            AmountInput(line.kredit, { viewModel.onLineKredit(i, it) }, "Kredit", Modifier.weight(1f))
                            // Removal is by index, so every later line moves up one and takes a
                            // new index on the next composition.
                            IconButton(onClick = { viewModel.removeLine(i) }, content = deleteIcon)
                        }
                    }
                    OutlinedButton(onClick = viewModel::addLine, content = tambahBarisButtonContent)
                    // Debit minus credit, so a positive value means debit is larger. For example,
                    // 150,000 debit and 100,000 credit give 50,000.
                    val selisih = state.totalDebet - state.totalKredit
                    Row(Modifier.fillMaxWidth()) {
                        Text("Debet ${formatCurrency(state.totalDebet)}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text("Kredit ${formatCurrency(state.totalKredit)}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    }
                    // The 0.005 tolerance hides floating-point leftovers in the sums. Totals of
                    // 100.0 and 100.004 show no difference, while 100.0 and 100.01 show one.
                    if (abs(selisih) > 0.005) Text("Selisih ${formatCurrency(selisih)}", color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                        // Disabled while a save is running, so this button cannot start a second
                        // save.
                        Button(onClick = viewModel::saveJurnal, enabled = !state.isSaving, content = simpanJurnalButtonContent)
                        // The cancel icon appears only in edit mode and calls newJurnal.
                        if (state.isEdit) IconButton(onClick = viewModel::newJurnal, content = cancelIcon)
                    }
                }
            },
            history = {
                HistoryFilterBar(
                    state.searchTerm, viewModel::onSearchTermChanged, viewModel::loadHistory,
                    state.historyDateFilter, state.historyDateOptions, viewModel::onDateFilterChanged,
                    state.historyStartDate, state.historyEndDate, viewModel::onStartDateChanged, viewModel::onEndDateChanged,
                    searchIcon, refreshIcon
                )
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    // Keys must be unique in a LazyColumn, so noJurnal values are expected to be
                    // distinct in the history list.
                    items(state.history, key = { it.noJurnal }) { entry ->
                        Row(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXXs), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${entry.noJurnal} · ${formatDateTimeString(entry.tanggal.orEmpty())}", fontWeight = FontWeight.SemiBold)
                                Text(entry.keterangan.orEmpty(), style = MaterialTheme.typography.bodySmall)
                                entry.lines.forEach { l ->
                                    Text(
                                        "${l.kodeAkun} ${l.namaAkun.orEmpty()}  D ${formatCurrency(l.debet)}  K ${formatCurrency(l.kredit)}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            // Only the debit total is shown on the right of each history row.
                            Text(formatCurrency(entry.totalDebet), fontWeight = FontWeight.Bold)
                            // Hands the whole history entry to editJurnal.
                            IconButton(onClick = { viewModel.editJurnal(entry) }, content = editIcon)
                            // Nothing is deleted here: askDelete stores the entry in
                            // confirmDelete, which opens the confirmation dialog below.
                            IconButton(onClick = { viewModel.askDelete(entry) }, content = deleteIcon)
                        }
                        HorizontalDivider()
                    }
                }
            }
        )
    }

    // pickerLine holds the index of the line whose account is being chosen, so dismissing calls
    // openPicker(null) to hide the picker. The picked account goes back with that same index.
    state.pickerLine?.let { line ->
        AkunPickerDialog(state.akunList, onDismiss = { viewModel.openPicker(null) }, onPick = { viewModel.onLineAkun(line, it) })
    }
    // The dialog shows while confirmDelete holds an entry. Confirming calls confirmDelete with no
    // argument, so the view model acts on the stored entry.
    state.confirmDelete?.let { entry ->
        AlertDialog(
            onDismissRequest = { viewModel.askDelete(null) },
            title = { Text("Hapus Jurnal") },
            text = { Text("Hapus jurnal ${entry.noJurnal}?") },
            confirmButton = { TextButton(onClick = viewModel::confirmDelete) { Text("Hapus") } },
            dismissButton = { IconButton(onClick = { viewModel.askDelete(null) }, content = closeIconAlt) }
        )
    }
}

/**
 * A custom getter returns a new lambda on each read, so callers comparing instances across
 * recompositions never see the same object; Compose may then treat slots taking it as changed.
 */
val simpanIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Save, "Simpan (F12)")
    }

/**
 * Receiver is RowScope so this can be passed straight as a Button content slot; the 16dp icon and
 * 12sp text keep it compact beside other row controls.
 */
val tambahBarisButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(2.dp))
        Text("Tambah Baris", fontSize = 12.sp)
    }

/**
 * The same save icon as simpanIcon, but left unlabeled because the button text beside it names the
 * action. Like the others, it builds a new lambda on each read.
 */
val simpanJurnalButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(4.dp))
        Text("Simpan Jurnal (F12)")
    }

/**
 * A null contentDescription leaves the icon unannounced by accessibility services, so the
 * surrounding control must carry the label.
 */
val cancelIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Cancel, null)
    }

/**
 * Used by the history search bar. searchIconAlt draws the same 18 dp icon for the account field.
 */
val searchIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))
    }

val refreshIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Refresh, "Refresh")
    }

/**
 * Tint reads MaterialTheme inside the lambda, so the color follows the theme where the icon is
 * composed, not where it is defined.
 */
val editIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Edit, "Edit", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.tertiary)
    }

/**
 * Shared by the line remove button and the history delete button, so both are announced as
 * "Hapus".
 */
val deleteIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Delete, "Hapus", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
    }

/**
 * Used for the top-bar button that leaves the screen.
 */
val closeIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Close, "Tutup")
    }

/**
 * Identical to closeIcon; changing one does not change the other.
 */
val closeIconAlt: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Close, "Tutup")
    }

/**
 * A separate getter from searchIcon with the same 18 dp search drawing, used as the account
 * field's picker button.
 */
val searchIconAlt: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))
    }
