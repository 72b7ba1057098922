/*
 * Screen for counting cash by denomination. The view model is created once, and its expected
 * amount is loaded once in a LaunchedEffect. HitungKasItem is built from the index and
 * denomination pairs, and the grid calls it once per index. A summary card shows the counted
 * total, the expected amount once known, and the difference marked as short or over. The internal
 * helpers give the denomination cards their label, their count callback, their key handling and
 * their keyboard actions.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.laporan.rekap_kasir.RekapLine
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

/** Cash count: pieces per denomination, their total, and the difference from today's recap. */
@Composable
fun HitungKasScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // remember has no keys, so the same view model stays in place even if the session manager or
    // the switcher change later.
    val viewModel = remember { HitungKasViewModel(sessionManager, repositorySwitcher) }
    val focusManager = LocalFocusManager.current
    // Keyed on the view model, so loadExpected runs once for it and not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.loadExpected() }
    // Built again on every recomposition, from (index, denomination) pairs in the view model's
    // order.
    val row = HitungKasItem(viewModel.denominations.withIndex().map { it.index to it.value }, viewModel, focusManager)
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonTopAppBar(title = "Hitung Kas", subtitle = "Jumlah uang per pecahan", onBack = onBack) {
            // Reset goes straight to the view model, with no confirmation step.
            CommonCompactButton("Reset", { viewModel.reset() }, containerColor = errorSoft)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(360.dp),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            // One grid cell per denomination index; invoke runs with row as its receiver.
            items(viewModel.denominations.size) { index -> with(row) { invoke(index) } }
        }
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                RekapLine("Total Hitung Kas", formatCurrency(viewModel.totalKas), bold = true)
                // The expected-cash line is left out while kasSeharusnya is still null.
                viewModel.kasSeharusnya?.let { RekapLine("Kas Seharusnya (Rekap Kasir)", formatCurrency(it)) }
                val selisih = viewModel.selisih
                // A negative difference is labelled kurang and drawn in the error colour; zero
                // gets no label, and both zero and positive use the success colour.
                Text(
                    "Selisih: ${formatCurrency(selisih)}" + if (selisih < 0) " (kurang)" else if (selisih > 0) " (lebih)" else "",
                    color = if (selisih < 0) errorSoft else successSoft, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** The value label inside a denomination card. */
@Composable
internal fun ColumnScope.denominationCardContent(denom: HitungKasViewModel.Denomination) {
    // Shows the denomination's nominal as currency, centred and bold.
    Text(
        formatCurrency(denom.nominal), modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingXs).align(Alignment.CenterHorizontally),
        style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
    )
}

/**
 * Passes the raw typed text with the card's index; any parsing happens in onCountChange.
 */
internal fun onDenominationCountChange(viewModel: HitungKasViewModel, index: Int): (String) -> Unit = { viewModel.onCountChange(index, it) }

/** Enter moves to the next count (the last one clears focus); Escape clears the count. */
internal fun onDenominationKeyEvent(index: Int, viewModel: HitungKasViewModel, focusManager: FocusManager): (KeyEvent) -> Boolean = { e ->
    if (e.type != KeyEventType.KeyDown) false
    else when (e.key) {
        // On the last denomination Enter clears focus and ends entry; on any other it moves to the
        // next field. Both Enter keys are consumed.
        Key.Enter, Key.NumPadEnter -> {
            if (index == viewModel.denominations.lastIndex) focusManager.clearFocus() else focusManager.moveFocus(FocusDirection.Next)
            true
        }
        // Escape sends an empty string as the count and consumes the key; only KeyDown events are
        // handled.
        Key.Escape -> { viewModel.onCountChange(index, ""); true }
        else -> false
    }
}

/**
 * Keyboard action that drops focus; the Done counterpart of moveFocusOnNext.
 */
internal fun clearFocusOnDone(focusManager: FocusManager): KeyboardActionScope.() -> Unit = { focusManager.clearFocus() }

/**
 * Keyboard action that moves focus to the next field, like Enter on any card but the last.
 */
internal fun moveFocusOnNext(focusManager: FocusManager): KeyboardActionScope.() -> Unit = { focusManager.moveFocus(FocusDirection.Next) }
