package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator

// This part lays out the scrollable body of the transfer screen: the transfer number,
// the source and destination location pickers, the code and unit inputs, the quantity,
// the remarks and the save button. It relies on these members declared elsewhere:
//   scannerTrailingContent(showScanner: MutableState<Boolean>, showCariBarang: MutableState<Boolean>)
//   selectedBarangInfo(state: TransferStockState)
//   qtyTrailingContent(viewModel: TransferStockViewModel)
//   handleLokasiAsalChange(state: TransferStockState, viewModel: TransferStockViewModel, value: String)
//   handleLokasiTujuanChange(state: TransferStockState, viewModel: TransferStockViewModel, value: String)
//   handleKodeChange(viewModel: TransferStockViewModel, value: String)
//   handleKeteranganChange(viewModel: TransferStockViewModel, value: String)
//   handleQtyChange(viewModel: TransferStockViewModel, value: String)
//   handleSatuanInput(viewModel: TransferStockViewModel, value: String)
//   kodeKeyHandler(viewModel: TransferStockViewModel, showCariBarang: MutableState<Boolean>)
//   qtyKeyHandler(viewModel: TransferStockViewModel, onBack: () -> Unit)
@Composable
private fun TransferStockScreenBody(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    focusKode: FocusRequester,
    focusSatuan: FocusRequester,
    focusQty: FocusRequester,
    onBack: () -> Unit,
    showCariBarang: MutableState<Boolean>,
    showScanner: MutableState<Boolean>
) {
    // ── Body ─────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .padding(CommonUiDimens.spacingMd)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // ── No. Trx ──────────────────────────────────────────────

        Text(
            text = "Input Transfer",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The single weighted column fills the row's width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "No. Trx:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    state.noTrx,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        HorizontalDivider()

        // ── Dropdown Lokasi ──────────────────────────────────────

        run {
            // A stored code with no matching model shows the raw code, and a blank code shows the
            // placeholder, so the label is never empty.
            val selectedModel = state.lokasiModels.find { it.kode == state.lokasiAsal }
            val selectedValue = selectedModel?.nama ?: if (state.lokasiAsal.isBlank()) {
                "-- Pilih Lokasi Asal --"
            } else {
                state.lokasiAsal
            }
            // Entries with a null nama are listed by kode, so the handler can receive either a
            // name or a code.
            val options = state.lokasiModels.map { it.nama ?: it.kode }

            CommonExposedDropdown(
                selectedValue = selectedValue,
                label = "Lokasi Asal",
                options = options,
                onValueChange = remember(state, viewModel) { { value -> handleLokasiAsalChange(state, viewModel, value) } },
                modifier = Modifier.fillMaxWidth()
            )
        }


        run {
            // Same lookup as Lokasi Asal, against lokasiTujuan.
            val selectedModel = state.lokasiModels.find { it.kode == state.lokasiTujuan }
            val selectedValue = selectedModel?.nama ?: if (state.lokasiTujuan.isBlank()) {
                "-- Pilih Lokasi Tujuan --"
            } else {
                state.lokasiTujuan
            }
            val options = state.lokasiModels.map { it.nama ?: it.kode }

            CommonExposedDropdown(
                selectedValue = selectedValue,
                label = "Lokasi Tujuan",
                options = options,
                onValueChange = remember(state, viewModel) { { value -> handleLokasiTujuanChange(state, viewModel, value) } },
                modifier = Modifier.fillMaxWidth()
            )
        }

        HorizontalDivider()

        // ── Input Kode Barang ─────────────────────────────────────
        CommonCompactOutlinedInput(
            value = state.kodeInput,
            onValueChange = remember(viewModel) { { value -> handleKodeChange(viewModel, value) } },
            label = "Kode Barang (F5)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusKode)
                .onPreviewKeyEvent(remember(viewModel) { kodeKeyHandler(viewModel, showCariBarang) }),
            trailingIcon = {
                scannerTrailingContent(showScanner, showCariBarang)
            }
        )

        // ── Dropdown Satuan ──────────────────────────────────────
        // Satuan diambil dari listMultiPrice; jika kosong, dari activeBarang.satuan
        val allSatuan = if (state.listMultiPrice.isNotEmpty()) {
            // A null satuan becomes an empty option rather than being dropped, so every
            // listMultiPrice entry keeps one option.
            state.listMultiPrice.map { it.satuan ?: "" }
        } else {
            // Fallback: gunakan satuan dari activeBarang
            val fallback = state.activeBarang?.satuan ?: ""
            // With no multi-price entries and a blank or missing activeBarang.satuan, the list is
            // ["--"], so the dropdown always has at least one option.
            listOf(fallback).filter { it.isNotBlank() }.ifEmpty { listOf("--") }
        }
        CommonExposedDropdown(
            selectedValue = if (state.selectedSatuan.isBlank()) (state.activeBarang?.satuan ?: "-- Pilih Satuan --") else state.selectedSatuan,
            label = "Satuan",
            options = allSatuan,
            onValueChange = remember(viewModel) { { newSatuan -> handleSatuanInput(viewModel, newSatuan) } },
            onOptionSelected = remember(viewModel, state) { {
                // Commits the selectedSatuan from the current state. This lambda is keyed on state
                // so it reads the latest selection and not the one from when it was first built.
                viewModel.onSatuanChange(state.selectedSatuan)
                // Focus moves to Qty only after the unit is committed, so quantity entry follows
                // the unit choice.
                viewModel.focusQty()
            } },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusSatuan)
        )

        // Konversi ref: tampil hanya jika ada >1 opsi satuan dan konversi ≠ 1
        if (state.listMultiPrice.size > 1) {
            // An unmatched or blank selection finds nothing, and no conversion line is shown.
            val mpSelected = state.listMultiPrice.find { it.satuan == state.selectedSatuan }
            // Shown only when the factor is known and is not exactly 1.0. For example, qty 12.0
            // reads as 1 of the selected unit equals 12 of the base unit, while 1.0 would only
            // repeat the base unit.
            if (mpSelected != null && mpSelected.qty != null && mpSelected.qty != 1.0) {
                Text(
                    text = "Konversi: 1 ${state.selectedSatuan} = ${mpSelected.qty.formatThousandSeparator()} ${state.activeBarang?.satuan ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // ── Detail Barang ─────────────────────────────────────────
        if (state.activeBarang != null) {
            // The detail panel appears only once an item is active, so selectedBarangInfo always
            // gets a state with activeBarang set.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            ) {
                selectedBarangInfo(state)
            }
        }

        // ── Qty ───────────────────────────────────────────────────
        CommonCompactOutlinedInput(
            value = state.qtyInput,
            onValueChange = remember(viewModel) { { value -> handleQtyChange(viewModel, value) } },
            label = "Qty",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusQty)
                .onPreviewKeyEvent(remember(viewModel, onBack) { qtyKeyHandler(viewModel, onBack) }),
            textAlign = TextAlign.End,
            trailingIcon = { qtyTrailingContent(viewModel) }
        )

        HorizontalDivider()

        // ── Keterangan ────────────────────────────────────────────
        CommonCompactOutlinedInput(
            value = state.keterangan,
            onValueChange = remember(viewModel) { { value -> handleKeteranganChange(viewModel, value) } },
            label = "Keterangan (opsional)",
            modifier = Modifier.fillMaxWidth()
        )

        // ── Tombol SIMPAN ─────────────────────────────────────────
        CommonCompactButton(
            text       = "SIMPAN TRANSFER",
            onClick    = remember(viewModel) { { viewModel.saveTransfer() } },
            modifier   = Modifier.fillMaxWidth(),
            icon       = Icons.Default.Save,
            isLoading  = state.isSaving,
            enabled    = state.cartItems.isNotEmpty() && !state.isSaving
        )
    }
}
