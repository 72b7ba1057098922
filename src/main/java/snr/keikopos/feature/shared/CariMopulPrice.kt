/*
 * Provides helpers for the PPOB price picker: state readers, click-handler builders, a price row,
 * a key colour and the price-list loader. All picker state lives in MutableState objects passed in
 * by the caller. An operator click sets the chosen operator and launches loadMopulPrice on the
 * given scope. The loader marks refreshing, replaces the list, derives the type list (and, for a
 * blank operator, the operator list), and resets search, type and selected row. Clicking the
 * chosen operator again takes the same path with a blank operator, which loads every operator.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.repository.MopulPrepaidRepository

/**
 * Reads the selected row index; loadMopulPrice sets it to -1 when no row is chosen.
 */
internal fun selectedIndexValue(selectedIndexState: MutableIntState) = selectedIndexState.intValue

internal fun mopulListValue(mopulListState: MutableState<List<MoPulPricelistModel>>) = mopulListState.value

internal fun selectedOperatorValue(selectedOperatorState: MutableState<String>) = selectedOperatorState.value

/**
 * Binds one row's item into a no-argument click handler for that row.
 */
internal fun cariMopulPriceItemClick(onItemClick: (MoPulPricelistModel) -> Unit, item: MoPulPricelistModel): () -> Unit =
    { onItemClick(item) }

/** One price row: code, then name and operator, and the price on the right. */
@Composable
internal fun cariMopulPriceItemContent(item: MoPulPricelistModel) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.kode, fontWeight = FontWeight.SemiBold)
            // A null nama or operator prints as empty, e.g. nama null and operator "X" gives " ·
            // X".
            Text("${item.nama.orEmpty()} · ${item.operator.orEmpty()}", style = MaterialTheme.typography.bodySmall)
        }
        Text(formatCurrency(item.harga), fontWeight = FontWeight.Bold)
    }
}

/**
 * Palette for pickColorForKey; Math.floorMod keeps the index in 0..4 even for a negative hashCode,
 * where % would go negative, and String.hashCode depends only on the characters, so a key maps to
 * the same colour on every run.
 */
private val keyColors = listOf(Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA))

/** The same colour for the same key on every run. */
internal fun pickColorForKey(key: String): Color = keyColors[Math.floorMod(key.hashCode(), keyColors.size)]

/** Clicking the chosen operator again lets go of it: the list of every operator is loaded. */
internal fun cariMopulPriceOperatorSelectClick(
    selectedOperatorState: MutableState<String>,
    scope: CoroutineScope,
    mopulRepo: MopulPrepaidRepository,
    isRefreshingState: MutableState<Boolean>,
    tipeListState: MutableState<List<String>>,
    searchInputState: MutableState<String?>,
    selectedTipeState: MutableState<String?>,
    operatorListState: MutableState<List<String>>,
    mopulListState: MutableState<List<MoPulPricelistModel>>,
    selectedIndexState: MutableIntState,
): () -> Unit = {
    cariMopulPriceOperatorOutlinedClick(
        "", selectedOperatorState, scope, mopulRepo, isRefreshingState, tipeListState, searchInputState,
        selectedTipeState, operatorListState, mopulListState, selectedIndexState
    )()
}

/** Chooses operator [op] and loads its price list. */
internal fun cariMopulPriceOperatorOutlinedClick(
    op: String,
    selectedOperatorState: MutableState<String>,
    scope: CoroutineScope,
    mopulRepo: MopulPrepaidRepository,
    isRefreshingState: MutableState<Boolean>,
    tipeListState: MutableState<List<String>>,
    searchInputState: MutableState<String?>,
    selectedTipeState: MutableState<String?>,
    operatorListState: MutableState<List<String>>,
    mopulListState: MutableState<List<MoPulPricelistModel>>,
    selectedIndexState: MutableIntState,
): () -> Unit = {
    selectedOperatorState.value = op
    scope.launch {
        // As in CariBarang, a failure is only printed; the earlier list stays.
        runCatching {
            // A thrown error is caught here, after loadMopulPrice's finally has already cleared
            // the refreshing flag.
            loadMopulPrice(
                op, mopulRepo, isRefreshingState, tipeListState, searchInputState, selectedTipeState,
                operatorListState, mopulListState, selectedIndexState
            )
        }.onFailure { println("Error loading PPOB price list: ${it.message}") }
    }
}

/** Loads [operator]'s prices (all when blank; only that list sets the operators); search, type and row start afresh. Throws on failure. */
internal suspend fun loadMopulPrice(
    operator: String,
    mopulRepo: MopulPrepaidRepository,
    isRefreshingState: MutableState<Boolean>,
    tipeListState: MutableState<List<String>>,
    searchInputState: MutableState<String?>,
    selectedTipeState: MutableState<String?>,
    operatorListState: MutableState<List<String>>,
    mopulListState: MutableState<List<MoPulPricelistModel>>,
    selectedIndexState: MutableIntState,
) {
    // Set before the request and cleared in finally, so the spinner stops whether the load
    // succeeds or throws.
    isRefreshingState.value = true
    try {
        // If this throws, none of the assignments below run, so list, types, search and selection
        // keep their earlier values.
        val list = mopulRepo.getPriceList(operator)
        // Only a blank operator, meaning all operators, refreshes the operator list, so choosing
        // one operator keeps every operator's chip available.
        if (operator.isBlank()) operatorListState.value = list.mapNotNull { it.operator }.distinct()
        // Null types are dropped and the first-seen order kept, e.g. tipe values [A, null, A, B]
        // give [A, B].
        tipeListState.value = list.mapNotNull { it.tipe }.distinct()
        mopulListState.value = list
        // Search and type filter are cleared because they may not fit the new list; -1 leaves no
        // row selected.
        searchInputState.value = null
        selectedTipeState.value = null
        selectedIndexState.intValue = -1
    } finally {
        isRefreshingState.value = false
    }
}
