package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

// Body of the price-update confirmation dialog: the harga jual, grosir and special inputs,
// the margin display and the multi-price rows with their buttons.
@Composable
private fun UpdateHargaJualContent(
    state: PembelianState,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>,
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(20.dp).wrapContentHeight()) {
        Text("Update Harga Jual?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        
        Text("Harga beli berubah. Apakah Anda ingin memperbarui Harga Jual untuk ${state.selectedBarang?.nama}?", 
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        val hargaUtamaVal = mainHargaJual.value.toDoubleLocale()
        // Harga pokok per selling unit: inputHPP 12000 with konversi 12 gives 1000. A zero
        // konversi yields 0, which the margin display shows as "-" instead of dividing by zero.
        val hppVal = if (state.konversi != 0.0) state.inputHPP / state.konversi else 0.0
        // Margin is a fraction of cost, not of price: harga jual 1250 over hpp 1000 gives 0.25.
        val marginVal = if (hppVal != 0.0) (hargaUtamaVal - hppVal) / hppVal else 0.0

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(
                value = mainHargaJual.value,
                onValueChange = { mainHargaJual.value = it },
                label = "Harga Jual (${state.selectedBarang?.satuan})",
                modifier = Modifier.weight(1f)
                    .focusRequester(hargaJualFocus)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Tab && !event.isShiftPressed) {
                            // Tab is consumed only when a multi-price row exists to receive focus;
                            // returning false leaves default focus traversal to handle it.
                            if (multiFocusRequesters.isNotEmpty()) { multiFocusRequesters.first().requestFocus(); true } else false
                        } else if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && multiFocusRequesters.isEmpty()) {
                            // Enter submits here only when there are no multi-price rows;
                            // otherwise it is left unconsumed and the last row's field submits
                            // instead.
                            viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = ""; true
                        } else false
                    },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = if (multiFocusRequesters.isNotEmpty()) ImeAction.Next else ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = "" },
                    onNext = { if (multiFocusRequesters.isNotEmpty()) multiFocusRequesters.first().requestFocus() }
                ),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            
            Spacer(Modifier.width(12.dp))
            
            // Display Margin
            Column(modifier = Modifier.width(120.dp), horizontalAlignment = Alignment.End) {
                Text("Margin", style = MaterialTheme.typography.labelSmall)
                // Scales the fraction to a percent with two decimals; Math.rint rounds half to
                // even. 0.123456 becomes rint(1234.56) = 1235, then 12.35%.
                val marginText = if (hppVal == 0.0) "-" else "${(Math.rint(marginVal * 10000) / 100)}%"
                Text(
                    text = marginText,
                    color = if (marginVal < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        
        // remember has no key, so these are seeded once from state and later state changes do not
        // reset them. Whole numbers drop the ".0" (5000.0 shows "5000") and zero or null shows an
        // empty field.
        val mainHargaGrosir = remember { mutableStateOf(state.newHargaGrosir?.let { if (it == 0.0) "" else if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() } ?: "") }
        val mainHargaSpecial = remember { mutableStateOf(state.newHargaSpecial?.let { if (it == 0.0) "" else if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() } ?: "") }


        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Next on this field submits the dialog like Done does; it does not move focus to
            // Harga Special.
            CommonCompactOutlinedInput(
                value = mainHargaGrosir.value,
                onValueChange = { mainHargaGrosir.value = it },
                label = "Harga Grosir",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = ""; mainHargaGrosir.value = ""; mainHargaSpecial.value = "" }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            CommonCompactOutlinedInput(
                value = mainHargaSpecial.value,
                onValueChange = { mainHargaSpecial.value = it },
                label = "Harga Special",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = ""; mainHargaGrosir.value = ""; mainHargaSpecial.value = "" }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
        }

        // The heading and rows appear only when the item has extra units.
        if (multiPriceList.isNotEmpty()) {
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            Text("Harga Jual Multi Satuan:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Column(modifier = Modifier.wrapContentHeight()) {
                multiPriceList.forEachIndexed { idx, item ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(0.5f)) { 
                            Text(item.satuan ?: "-", fontWeight = FontWeight.Bold)
                            Text("Isi: ${formatNumber(item.qty)}", style = MaterialTheme.typography.labelSmall)
                        }
                        // A zero price shows as empty so the field can be cleared. The edited item
                        // is written back at its index so the SnapshotStateList records a change
                        // and the row recomposes.
                        CommonCompactOutlinedInput(value = if (item.harga == 0.0) "" else (item.harga ?: 0.0).formatDecimal(2), onValueChange = { item.harga = it.toDoubleLocale(); multiPriceList[idx] = item }, label = "Harga/Pcs", modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End)
                        // Indexes multiFocusRequesters by row, so it must hold at least one
                        // requester per entry in multiPriceList or this throws.
                        CommonCompactOutlinedInput(
                            value = if (item.hargaGab == 0.0) "" else (item.hargaGab ?: 0.0).formatDecimal(2),
                            onValueChange = { item.hargaGab = it.toDoubleLocale(); multiPriceList[idx] = item },
                            label = "Harga Satuan",
                            modifier = Modifier.weight(1f)
                                .focusRequester(multiFocusRequesters[idx])
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Tab && !event.isShiftPressed) {
                                        // Tab on the last row is not consumed and falls through to
                                        // default traversal.
                                        if (idx < multiFocusRequesters.size - 1) { multiFocusRequesters[idx + 1].requestFocus(); true } else false
                                    } else if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && idx == multiFocusRequesters.size - 1) {
                                        // Only the last row submits on Enter; earlier rows ignore
                                        // it here.
                                        viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = ""; true
                                    } else false
                                },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = if (idx < multiFocusRequesters.size - 1) ImeAction.Next else ImeAction.Done),
                            keyboardActions = KeyboardActions(
                                onDone = { viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = "" },
                                onNext = { if (idx < multiFocusRequesters.size - 1) multiFocusRequesters[idx + 1].requestFocus() }
                            ),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every submit path resets initialized through the completion callback given to
            // updateAndContinue; this one also clears all three main inputs.
            CommonCompactButton(
                text = "UPDATE & LANJUT",
                onClick = { viewModel.updateAndContinue(multiPriceList) { initialized.value = false }; mainHargaJual.value = ""; mainHargaGrosir.value = ""; mainHargaSpecial.value = "" },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            // Skips the price update entirely; the inputs are not cleared here, only initialized
            // is reset.
            CommonCompactButton(
                text = "TIDAK, LANGSUNG TAMBAH",
                onClick = { viewModel.addWithoutUpdate(); initialized.value = false },
                modifier = Modifier.weight(1f),
                containerColor = MaterialTheme.colorScheme.secondaryContainer
            )
        }
    }
}
