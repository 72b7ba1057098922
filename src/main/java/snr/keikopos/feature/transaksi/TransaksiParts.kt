/*
 * Shared Compose pieces for the transaction screens: a toast host, a form-and-history layout, an
 * amount field, a history filter bar and a pager. None of them keeps screen data of its own; each
 * shows values passed in and reports user input back through callbacks, so the caller's state
 * stays the only source. The filter bar and the pager only report changes, and reloading the list
 * is left to whatever their callbacks do. Only the snackbar host state is remembered here, and it
 * belongs to the composable that shows it.
 */
package snr.keikopos.feature.transaksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber

/** A snackbar host that shows [message] in the colour of [level], then calls [onShown]. */
@Composable
fun ToastHost(message: String?, level: ToastLevel, onShown: () -> Unit) {
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val host = remember { SnackbarHostState() }
    // Keyed on message, so the effect restarts only when the text changes. showSnackbar suspends
    // until the snackbar leaves, so onShown runs afterwards; if message changes first, the old
    // effect is cancelled and its onShown never runs. The same text shows again only if message
    // goes back to null in between, which onShown can do.
    LaunchedEffect(message) {
        message?.let { host.showSnackbar(it); onShown() }
    }
    // Each snackbar is drawn by the custom toast in the level's colour instead of the default
    // snackbar.
    SnackbarHost(host) { CustomToastSnackbar(it, level) }
}

/** The form beside the history on a wide screen, above it on a narrow one. */
@Composable
fun FormAndHistory(
    modifier: Modifier = Modifier,
    form: @Composable ColumnScope.() -> Unit,
    history: @Composable ColumnScope.() -> Unit
) {
    // Read through the State delegate, so the layout switches between row and column when the
    // width class changes.
    val isWide by AppState.isWideScreenState()
    if (isWide) {
        // The caller's modifier applies only to this outer row; the cards inside split the width
        // 40% form, 60% history.
        Row(modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CommonSurfaceCard(Modifier.weight(0.4f).fillMaxSize()) { Column(Modifier.padding(CommonUiDimens.spacingSm), content = form) }
            CommonSurfaceCard(Modifier.weight(0.6f).fillMaxSize()) { Column(Modifier.padding(CommonUiDimens.spacingSm), content = history) }
        }
    } else {
        // Narrow layout: the form card takes only its natural height, and the history card's
        // weight(1f) takes all the height left below it.
        Column(modifier.fillMaxSize().padding(CommonUiDimens.spacingXs), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            CommonSurfaceCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(CommonUiDimens.spacingSm), content = form) }
            CommonSurfaceCard(Modifier.fillMaxWidth().weight(1f)) { Column(Modifier.padding(CommonUiDimens.spacingSm), content = history) }
        }
    }
}

/**
 * An amount field: digits only, shown with thousand separators. An empty field reads as 0, and 0
 * shows as an empty field.
 */
@Composable
fun AmountInput(
    value: Double,
    onValueChange: (Double) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onDone: () -> Unit = {}
) {
    // 0 is shown as an empty field so the user starts typing into a blank. Input is reduced to
    // digits, cut to 15 of them, then parsed: "12a3" gives 123.0, "1.5" gives 15.0, and an empty
    // field gives 0.0. Fifteen digits stay under the largest integer a Double holds exactly. The
    // focus requester is attached only when one is given.
    CommonCompactOutlinedInput(
        value = if (value == 0.0) "" else formatInputNumber(value),
        onValueChange = { text -> onValueChange(text.filter { it.isDigit() }.take(15).toDoubleOrNull() ?: 0.0) },
        label = label,
        modifier = modifier.fillMaxWidth().let { if (focusRequester != null) it.focusRequester(focusRequester) else it },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        visualTransformation = ThousandSeparatorTransformation(),
        textAlign = TextAlign.End,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Search field, period presets (with from/to dates for "Custom") and a refresh button above a
 * history list.
 */
@Composable
fun HistoryFilterBar(
    searchTerm: String,
    onSearchTermChange: (String) -> Unit,
    onSearch: () -> Unit,
    dateFilter: String,
    dateOptions: List<String>,
    onDateFilterChange: (String) -> Unit,
    startDate: String,
    endDate: String,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    searchIcon: @Composable () -> Unit,
    refreshIcon: @Composable () -> Unit,
    placeholder: String = "Cari..."
) {
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            // Typing only reports the new term; a search runs on the keyboard's search action or
            // the refresh button.
            CommonCompactOutlinedInput(
                value = searchTerm,
                onValueChange = onSearchTermChange,
                placeholder = placeholder,
                modifier = Modifier.weight(1f),
                leadingIcon = searchIcon,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            )
            // The period dropdown has a fixed width so the search field's weight takes the rest of
            // the row.
            CommonExposedDropdown(dateFilter, "Periode", dateOptions, onDateFilterChange, Modifier.width(170.dp))
            // The refresh button calls the same onSearch as the keyboard's search action.
            IconButton(onClick = onSearch, content = refreshIcon)
        }
        // The from/to date fields appear only when the selected label is exactly "Custom", the
        // same label the history options use.
        if (dateFilter == "Custom") {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Only the first ten characters of each stored value reach the date field, so a
                // longer date-time string is shown as its date part.
                CommonInputDate(startDate.take(10), onStartDateChange, "Dari", Modifier.weight(1f))
                CommonInputDate(endDate.take(10), onEndDateChange, "Sampai", Modifier.weight(1f))
            }
        }
    }
}

/** Page [currentPage] of [totalPages] with previous/next buttons, and [total] at the start when given. */
@Composable
fun HistoryPager(currentPage: Int, totalPages: Int, onPageChange: (Int) -> Unit, total: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // An empty text still takes weight(1f), which keeps the arrows and page number at the end
        // of the row when no total is given.
        Text(total?.let { "Total: $it" } ?: "", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        // Disabled on page 1, so this button never asks for page 0.
        IconButton(onClick = { onPageChange(currentPage - 1) }, enabled = currentPage > 1) {
            androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Sebelumnya")
        }
        Text("$currentPage / $totalPages", style = MaterialTheme.typography.bodySmall)
        // Disabled on the last page, and also whenever totalPages is below currentPage.
        IconButton(onClick = { onPageChange(currentPage + 1) }, enabled = currentPage < totalPages) {
            androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Berikutnya")
        }
    }
}
