/*
 * Builds a sheet body inside a column: a full-width card whose height wraps its content, with a
 * key handler that sees key events before the card's children. The sheet state, multi-price list,
 * selling-price text, focus requesters, view model and initialized flag are all passed on to the
 * card content.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.v_BarangHargaMultiModel

@Composable
private fun ColumnScope.pembelianSheetContent(
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>,
    state: PembelianState,
    multiPriceList: SnapshotStateList<v_BarangHargaMultiModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>
) {
    // The key handler is rebuilt only when the view model instance changes.
    val handleKeyEvent = remember(viewModel) {
        // The initialized holder itself is passed rather than its value, so the handler keeps a
        // reference to the live state object instead of a copy of the flag.
        pembelianKeyHandler(viewModel, initialized)
    }
    // The preview phase runs from parent to child, so the card's handler gets each key before any
    // focused field inside it.
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .onPreviewKeyEvent(handleKeyEvent)
    ) {
        // Because the content sits inside the card, every focusable field in it falls under that
        // handler.
        pembelianCardContent(
            state,
            multiPriceList,
            mainHargaJual,
            hargaJualFocus,
            multiFocusRequesters,
            viewModel,
            initialized
        )
    }
}
