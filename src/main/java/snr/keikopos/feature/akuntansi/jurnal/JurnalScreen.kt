/*
 * Shows the journal list. A view model keyed on the repository switcher holds the date range, the
 * source filter, the search term, the loading flag and the entries, while the screen only renders
 * that state and forwards events. Search, refresh and filter changes all go back through the view
 * model. Each entry card lists its lines with debit and credit in separate columns, followed by a
 * bold total row. The filter dialog is shown while state.showFilter is true and closes through
 * showFilter(false).
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.util.BackHandler
import snr.keikopos.feature.akuntansi.jurnal.JurnalScreenIcons

/** Journal list: the entries of a date range with their lines, searched and filtered by source. */
@Composable
fun JurnalScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Keyed on the switcher, so switching repositories builds a new view model and drops the old
    // filter and entries.
    val viewModel = remember(repositorySwitcher) { JurnalListViewModel(repositorySwitcher) }
    val state = viewModel.state
    // Always enabled, so a back action on this screen always goes to onBack, the same as the top
    // bar arrow.
    BackHandler(enabled = true) { onBack() }

    Scaffold(
        topBar = {
            CommonTopAppBar(
                title = "Jurnal List",
                subtitle = "${formatDateStringRegional(state.startDate)} - ${formatDateStringRegional(state.endDate)}" + (state.sumber?.let { " · $it" } ?: ""),
                onBack = onBack
            ) {
                // Only sets the flag; the dialog at the bottom is composed from state.showFilter.
                IconButton(onClick = { viewModel.showFilter(true) }, content = JurnalScreenIcons.filterIcon)
                // Refresh calls load directly, the same call the keyboard Search action makes.
                IconButton(onClick = viewModel::load, content = JurnalScreenIcons.refreshIcon)
            }
        },
        containerColor = Color.Transparent
    ) { pv ->
        Column(Modifier.padding(pv).padding(CommonUiDimens.spacingSm).fillMaxSize()) {
            // Typing goes to onSearchTermChanged. The Search IME action calls load, as the refresh
            // button does.
            CommonCompactOutlinedInput(
                value = state.searchTerm, onValueChange = viewModel::onSearchTermChanged, placeholder = "Cari no jurnal / referensi / akun",
                modifier = Modifier.fillMaxWidth(), leadingIcon = JurnalScreenIcons.searchIcon,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { viewModel.load() })
            )
            // The empty message appears only once loading has ended, so it does not flash while
            // entries are being fetched. The list below is still composed, just empty.
            if (!state.isLoading && state.entries.isEmpty()) Text("Tidak ada jurnal", Modifier.padding(CommonUiDimens.spacingMd))
            LazyColumn(Modifier.fillMaxSize().padding(top = CommonUiDimens.spacingXs), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // LazyColumn keys must be unique, so noJurnal values are expected to be distinct
                // among the loaded entries. Keying by noJurnal ties item state to the entry across
                // reloads.
                items(state.entries, key = { it.noJurnal }) { entry ->
                    CommonSurfaceCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(CommonUiDimens.spacingSm)) {
                            Row(Modifier.fillMaxWidth()) {
                                Text(entry.noJurnal, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                // A null date is passed on as an empty string.
                                Text(formatDateTimeString(entry.tanggal.orEmpty()), style = MaterialTheme.typography.bodySmall)
                            }
                            // Null parts are dropped before joining. For example, sumber A, no
                            // noRef and keterangan B give "A · B".
                            Text(
                                listOfNotNull(entry.sumber, entry.noRef, entry.keterangan).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            entry.lines.forEach { l ->
                                Row(Modifier.fillMaxWidth()) {
                                    // Lines with a credit amount are indented, which sets credit
                                    // accounts apart from debit accounts as in a written journal.
                                    Text("${l.kodeAkun} ${l.namaAkun.orEmpty()}", Modifier.weight(2f).padding(start = if (l.kredit > 0) CommonUiDimens.spacingLg else 0.dp))
                                    // A zero amount leaves the cell blank, so a line shows a
                                    // number only in the column it actually uses.
                                    Text(if (l.debet > 0) formatCurrency(l.debet) else "", Modifier.weight(1f))
                                    Text(if (l.kredit > 0) formatCurrency(l.kredit) else "", Modifier.weight(1f))
                                }
                            }
                            Row(Modifier.fillMaxWidth()) {
                                Text("Total", Modifier.weight(2f), fontWeight = FontWeight.Bold)
                                // Totals are taken from the entry rather than summed here, and
                                // they are always printed, even when zero.
                                Text(formatCurrency(entry.totalDebet), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                Text(formatCurrency(entry.totalKredit), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while showFilter is true. Dismissing it and pressing the close icon
    // both set the flag back to false.
    if (state.showFilter) {
        AlertDialog(
            onDismissRequest = { viewModel.showFilter(false) },
            title = {
                Row {
                    Text("Filter Jurnal", Modifier.weight(1f))
                    IconButton(onClick = { viewModel.showFilter(false) }, content = JurnalScreenIcons.closeIcon)
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    // onFilterChanged takes the whole filter at once, so each date picker passes
                    // the other current values along unchanged.
                    CommonInputDate(state.startDate, { viewModel.onFilterChanged(it, state.endDate, state.sumber) }, "Dari Tanggal", Modifier.fillMaxWidth())
                    CommonInputDate(state.endDate, { viewModel.onFilterChanged(state.startDate, it, state.sumber) }, "Sampai Tanggal", Modifier.fillMaxWidth())
                    // "Semua" stands for no source. It is shown when sumber is null and mapped
                    // back to null when chosen, so the view model never receives that label.
                    CommonExposedDropdown(
                        selectedValue = state.sumber ?: "Semua", label = "Sumber", options = listOf("Semua") + JurnalListViewModel.SUMBER,
                        onValueChange = { viewModel.onFilterChanged(state.startDate, state.endDate, it.takeIf { s -> s != "Semua" }) }
                    )
                }
            },
            confirmButton = { OutlinedButton(onClick = viewModel::resetFilter, content = JurnalScreenIcons.resetButtonContent) }
        )
    }
}
