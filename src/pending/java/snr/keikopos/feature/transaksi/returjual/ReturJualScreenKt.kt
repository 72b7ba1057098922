package snr.keikopos.feature.transaksi.returjual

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
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatNumber

// Input section of the return-sale screen: the location, barcode and item name fields,
// then unit, quantity, price and the add buttons, with separate layouts for wide and
// narrow screens.
@Composable
private fun ReturJualInputSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    isWideScreen: Boolean,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    onShowScanner: () -> Unit
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        // The wide layout puts location, barcode and name in one row. The narrow layout drops the
        // name field and shows the name as text below instead.
        if (isWideScreen) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The location picker appears only when more than one location exists. With one or
                // none, nothing is offered to choose.
                if (state.listLokasi.size > 1) {
                    CommonExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        onValueChange = viewModel::onSelectLokasi,
                        options = state.listLokasi.map { it.kode },
                        label = "Lok",
                        fontSize = 14,
                        modifier = Modifier.weight(0.2f)
                    )
                }
                // The IME Next action runs the barcode mapping before requesting focus on Qty.
                // Focus moves through the view model's focus target, not by calling the requester
                // directly here. The preview key handler sees keys before the text field does.
                CommonCompactOutlinedInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onInputBarcodeChanged,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::handleKeyEvent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        viewModel.checkBarcodeMapping()
                        viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                    }),
                    trailingIcon = { IconButton(onClick = onShowScanner) { Icon(Icons.Default.LocalOffer, contentDescription = "Scan") } }
                )
                // A read-only mirror of the selected item's name. It stays empty while no item is
                // selected.
                CommonCompactOutlinedInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = { },
                    label = "Nama Barang",
                    readOnly = true,
                    modifier = Modifier.weight(1.4f)
                )
            }
        } else {
            // MOBILE
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same location rule as the wide layout, with a larger weight share because the
                // row holds only two fields.
                if (state.listLokasi.size > 1) {
                    CommonExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        onValueChange = viewModel::onSelectLokasi,
                        options = state.listLokasi.map { it.kode },
                        label = "Lok",
                        fontSize = 14,
                        modifier = Modifier.weight(0.35f)
                    )
                }
                // Narrow-screen copy of the barcode field. It keeps the same focus requester, key
                // handler and Next sequence, so both layouts behave the same from the keyboard.
                CommonCompactOutlinedInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onInputBarcodeChanged,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::handleKeyEvent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        viewModel.checkBarcodeMapping()
                        viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                    }),
                    trailingIcon = {
                        IconButton(onClick = onShowScanner) {
                            Icon(Icons.Default.LocalOffer, contentDescription = "Scan")
                        }
                    }
                )
            }
        }

        // The unit, quantity, price and add controls appear only after an item is selected. Before
        // that, there is nothing to price or add.
        if (state.selectedBarang != null) {
            // The narrow layout has no item name field, so the name is shown here
            if (!isWideScreen) {
                Text(
                    text = state.selectedBarang?.nama ?: "",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unit options list the item's base unit first, then each multi-price unit,
                    // with blanks dropped and duplicates removed. For example, base "PCS" with
                    // multi-price units "PCS", "BOX" and null gives ["PCS", "BOX"]. If the item
                    // has no base unit, the list holds only the multi-price units.
                    CommonExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        onValueChange = viewModel::onSelectSatuan,
                        options = (listOf(state.selectedBarang?.satuan ?: "") + state.listMultiPrice.map { it.satuan ?: "" }).filter { it.isNotBlank() }.distinct(),
                        label = "Satuan",
                        modifier = Modifier.weight(0.4f),
                        focusRequester = satuanFocus,
                        onNext = {
                            viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                        }
                    )
                    // A quantity of 0.0 renders as an empty field instead of "0". An untouched
                    // field and an explicit zero therefore look the same. The raw typed text goes
                    // to the view model, which owns parsing.
                    CommonCompactOutlinedInput(
                        value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                        onValueChange = { viewModel.onInputQtyChanged(it) },
                        label = "Qty",
                        modifier = Modifier
                            .weight(0.3f)
                            .focusRequester(qtyFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                    // Done on the price field calls addItem, the same action as the button. This
                    // lets an item be added from the keyboard without leaving the field.
                    CommonCompactOutlinedInput(
                        value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                        onValueChange = { viewModel.onInputHargaChanged(it) },
                        label = "Harga Retur",
                        modifier = Modifier
                            .weight(0.5f)
                            .focusRequester(hargaFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                    CommonCompactButton(
                        text = "TAMBAH",
                        icon = Icons.Default.Add,
                        onClick = { viewModel.addItem() },
                        modifier = Modifier.height(56.dp)
                    )
                }
            } else {
                // On narrow screens the entry splits into two rows: unit with quantity, then price
                // with the add button.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same option rule as the wide layout. The two lists must stay identical so
                    // that switching layouts never hides the selected unit. A null satuan2 shows
                    // as an empty selection.
                    CommonExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        onValueChange = viewModel::onSelectSatuan,
                        options = (listOf(state.selectedBarang?.satuan ?: "") + state.listMultiPrice.map { it.satuan ?: "" }).filter { it.isNotBlank() }.distinct(),
                        label = "Satuan",
                        modifier = Modifier.weight(1f),
                        focusRequester = satuanFocus,
                        onNext = {
                            viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                        }
                    )
                    // Same zero-as-empty display as the wide quantity field. Next moves the focus
                    // target to Harga.
                    CommonCompactOutlinedInput(
                        value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                        onValueChange = { viewModel.onInputQtyChanged(it) },
                        label = "Qty",
                        modifier = Modifier
                            .weight(0.7f)
                            .focusRequester(qtyFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                }
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same zero-as-empty display as the wide price field. Done calls addItem.
                    CommonCompactOutlinedInput(
                        value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                        onValueChange = { viewModel.onInputHargaChanged(it) },
                        label = "Harga Retur",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(hargaFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                    // On narrow screens a compact icon button replaces the labelled TAMBAH button.
                    // Both call addItem.
                    CommonIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = { viewModel.addItem() },
                        contentDescription = "Tambah",
                        tint = MaterialTheme.colorScheme.primary,
                        size = 48.dp
                    )
                }
            }
        }
    }
}
