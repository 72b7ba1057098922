package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatNumber

// Input section of the return-purchase screen: location, item code, name, unit,
// quantity and price fields, and the add button. Wide screens use one row per group,
// narrow screens split unit/qty and price/add into separate rows.
@Composable
fun ReturBeliInputSection(
    isWideScreen: Boolean,
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester
) {
    Surface {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            // The wide and narrow branches repeat the same fields and callbacks. A change to one
            // branch must be mirrored in the other.
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Location picker is only shown when there is more than one location
                    if (state.listLokasi.size > 1) {
                        // Row weights are relative. With the location picker, the barcode field
                        // gets 0.6 of 2.2, about 27% of the width. Without it, the field gets 0.6
                        // of 2.0, which is 30%.
                        CommonExposedDropdown(
                            state.selectedLokasi,
                            "Lok",
                            state.listLokasi.map { it.kode },
                            viewModel::updateLokasi,
                            Modifier.weight(0.2f),
                            fontSize = 14
                        )
                    }
                    // onPreviewKeyEvent gives the view model each key before the text field
                    // consumes it. The IME Next action goes through onBarcodeKeyboardAction rather
                    // than default focus movement.
                    CommonCompactOutlinedInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::updateInputKodeBrg,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(0.6f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { onBarcodeKeyboardAction(viewModel, this) }),
                        trailingIcon = { barcodeTrailingIcon(onShowScanner, viewModel) }
                    )
                    // Read-only and shows an empty string when no item is selected. It only
                    // mirrors selectedBarang, so edits here never change the chosen item.
                    CommonCompactOutlinedInput(
                        value = state.selectedBarang?.nama ?: "",
                        onValueChange = { onNamaBarangChanged(it) },
                        label = "Nama Barang",
                        modifier = Modifier.weight(1.4f),
                        readOnly = true
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same more-than-one-location rule as the wide row, so a single location is
                    // never offered as a choice.
                    if (state.listLokasi.size > 1) {
                        CommonExposedDropdown(
                            state.selectedLokasi,
                            "Lok",
                            state.listLokasi.map { it.kode },
                            viewModel::updateLokasi,
                            Modifier.weight(0.35f),
                            fontSize = 14
                        )
                    }
                    CommonCompactOutlinedInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::updateInputKodeBrg,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { onBarcodeKeyboardAction(viewModel, this) }),
                        trailingIcon = { barcodeTrailingIcon(onShowScanner, viewModel) }
                    )
                }
            }

            // The unit, quantity, price and add controls exist only once an item is selected. The
            // non-null uses of selectedBarang below rely on Kotlin smart-casting it inside this
            // block.
            if (state.selectedBarang != null) {
                if (!isWideScreen) {
                    // The narrow layout has no read-only name field, so the selected item's name
                    // is shown here as bold text instead.
                    Text(
                        text = state.selectedBarang.nama ?: "",
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

                // Base unit first, then the multi-price units, without blanks or duplicates
                val satuanOptions = (listOf(state.selectedBarang.satuan ?: "") +
                        state.listMultiPrice.map { it.satuan ?: "" })
                    .filter { it.isNotBlank() }
                    .distinct()
                // A quantity of zero is shown as an empty field rather than "0", so typing starts
                // from a blank. A real zero therefore can never be displayed. Digit grouping comes
                // only from ThousandSeparatorTransformation, so the text passed in stays
                // ungrouped.
                val qtyText = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty)
                // Same rule as the quantity: a price of 0.0 shows as empty, and separators are
                // visual only.
                val hargaText = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga)

                if (isWideScreen) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Options come from satuanOptions. For example, base unit "PCS" with
                        // multi-price units "PCS", "BOX" and null gives PCS, BOX. The shown value
                        // is satuan2, which is not checked against that list. Next does not move
                        // focus directly; it sets the view model's focus target to Qty.
                        CommonExposedDropdown(
                            state.satuan2 ?: "",
                            "Satuan",
                            satuanOptions,
                            viewModel::updateSatuan,
                            Modifier.weight(0.4f),
                            focusRequester = satuanFocus,
                            onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) }
                        )
                        // Qty uses Next and Harga uses Done, so the keyboard chain runs unit,
                        // quantity, price, then the done action on the price.
                        CommonCompactOutlinedInput(
                            value = qtyText,
                            onValueChange = { onQtyChanged(viewModel, it) },
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.3f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { onQtyKeyboardAction(viewModel, this) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                        // Done on the price field is routed through onHargaDoneAction, so the last
                        // field's completion is handled by the view model.
                        CommonCompactOutlinedInput(
                            value = hargaText,
                            onValueChange = { onHargaChanged(viewModel, it) },
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(0.5f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { onHargaDoneAction(viewModel, this) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                        // Both layouts add through viewModel.addItem(). This is the labelled
                        // wide-screen version; the narrow one uses an icon button.
                        CommonCompactButton(
                            text = "TAMBAH",
                            onClick = { viewModel.addItem() },
                            modifier = Modifier.height(56.dp),
                            icon = Icons.Default.Add
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same unit dropdown as the wide row, with the same focus hand-off to Qty.
                        CommonExposedDropdown(
                            state.satuan2 ?: "",
                            "Satuan",
                            satuanOptions,
                            viewModel::updateSatuan,
                            Modifier.weight(1f),
                            focusRequester = satuanFocus,
                            onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) }
                        )
                        CommonCompactOutlinedInput(
                            value = qtyText,
                            onValueChange = { onQtyChanged(viewModel, it) },
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.7f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { onQtyKeyboardAction(viewModel, this) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                    }
                    // Separates the unit and quantity row from the price and add row on narrow
                    // screens.
                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CommonCompactOutlinedInput(
                            value = hargaText,
                            onValueChange = { onHargaChanged(viewModel, it) },
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { onHargaDoneAction(viewModel, this) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                        // An icon-only button, so contentDescription is the only text label it
                        // exposes for accessibility.
                        CommonIconButton(
                            Icons.Default.AddCircle,
                            { viewModel.addItem() },
                            contentDescription = "Tambah",
                            tint = MaterialTheme.colorScheme.primary,
                            size = 48.dp
                        )
                    }
                }
            }
        }
    }
}
