/*
 * Two composable modals for the sales screen: one wraps an item search in a responsive sheet and
 * hands back the chosen item, the other edits one sale line's quantity, unit, location, price and
 * discount. Both draw nothing while not visible, and both open a sheet that skips the partially
 * expanded state. The edit modal is controlled by its parent, which owns every value as a string
 * and gets each keystroke through a callback. Qty and price also keep a local TextFieldValue so
 * their whole text can be selected on focus. Keyboard actions move focus from qty to unit (only
 * when there is a choice), then to price, then to discount (only when autoDisc is false), and
 * finally save.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel

@Composable
fun FindBarangModal(visible: Boolean, currentLokasi: String? = "", onClose: () -> Unit, onSelect: (v_BarangModel) -> Unit,showHpp: Boolean = false) {
    // Returning before any composable call drops the remembered sheet state when hidden, so each
    // opening starts with a fresh sheet.
    if (!visible) return
    val effectiveIsWide = isWideScreen()
    val widthFraction = dialogWidth
    CommonResponsiveSheet(
        show = visible,
        onDismiss = onClose,
        isWideScreen = effectiveIsWide,
        widthFraction = widthFraction,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // The selection callback runs onSelect first and then onClose, so the parent receives the
        // item before the modal asks to be hidden, and every pick closes the modal.
        CariBarang(showHpp, currentLokasi, onClose, { selected -> onSelect(selected); onClose() })
    }
}

@Composable
fun EditItemModal(
    visible: Boolean,
    item: JualDetailModel?,
    qtyValue: String,
    hargaValue: String,
    discountValue: String,
    satuanValue: String,
    lokasiValue: String? = "",
    autoDisc: Boolean = true,
    availableSatuans: List<String> = emptyList(), // Optional master satuan list; fallback to item's satuans
    availableLokasis: List<String> = emptyList(), // Optional master lokasi list; hidden if <=1
    onQtyChange: (String) -> Unit,
    onHargaChange: (String) -> Unit,
    onDiscountChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: ((String) -> Unit)? = {},
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    // Because of this early return, the focus requesters, the text field states and the
    // LaunchedEffect below leave composition whenever the modal is hidden. Each reopening
    // therefore starts again from the current qtyValue and hargaValue and requests qty focus once.
    if (!visible) return
    val effectiveIsWide = isWideScreen()
    val widthFraction =
             smalldialogWidth

    // Focus requesters untuk satuan dan harga agar bisa pindah fokus secara eksplisit
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val discFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }

// Compute available satuans: prefer global list, fallback to item
    val units = remember(availableSatuans, item) {
        // An empty master list falls back to the item's own two units, and a null item gives an
        // empty list. For example, satuan "PCS" and satuan2 "PCS " both pass the blank filter,
        // trim to "PCS", and distinct leaves ["PCS"], so size is 1 and Next on qty skips the unit
        // dropdown.
        val src = if (availableSatuans.isEmpty()) listOfNotNull(item?.satuan, item?.satuan2) else availableSatuans
        src
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .distinct()
    }

// TextFieldValue states untuk QTY dan HARGA agar selection dapat dikontrol saat fokus
    var qtyTFV by remember { mutableStateOf(TextFieldValue(qtyValue)) }
    // These are remembered without keys, so later changes to qtyValue or hargaValue only arrive
    // through the sync effects below.
    var hargaTFV by remember { mutableStateOf(TextFieldValue(hargaValue)) }

// Sync external string -> TFV saat nilai berubah dari luar
    LaunchedEffect(qtyValue) { if (qtyValue != qtyTFV.text) qtyTFV = qtyTFV.copy(text = qtyValue) }
    // The equality check stops the parent's echo of the field's own edit from rewriting the state.
    // Only a value changed from outside replaces the text, and the copy keeps the current
    // selection.
    LaunchedEffect(hargaValue) { if (hargaValue != hargaTFV.text) hargaTFV = hargaTFV.copy(text = hargaValue) }

// Auto-focus ke QTY saat modal dibuka
    LaunchedEffect(visible) { if (visible) qtyFocus.requestFocus() }

    CommonResponsiveSheet(
        show = visible,
        onDismiss = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isWideScreen = effectiveIsWide,
        widthFraction = widthFraction
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Edit Item", style = MaterialTheme.typography.titleLarge)

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

            Text(item?.namaBarang ?: "", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            Text(item?.kodeBarang ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)

            Spacer(Modifier.height(16.dp))

            // Qty
            OutlinedTextField(
                value = qtyTFV,
                onValueChange = { tfv ->
                    qtyTFV = tfv
                    onQtyChange(tfv.text)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(qtyFocus)
                    .onFocusChanged { f ->
                        if (f.isFocused) {
                            // Selecting the full range on focus (for "12" this is 0..2) lets the
                            // first keystroke replace the old quantity instead of appending to it.
                            qtyTFV = qtyTFV.copy(selection = androidx.compose.ui.text.TextRange(0, qtyTFV.text.length))
                        }
                    },
                textStyle = TextStyle(textAlign = TextAlign.End),
                label = { Text("QTY") },
                visualTransformation = ThousandSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(
                    onNext = {
                        // Move to Satuan if there's more than one option, otherwise go to Price
                        if (units.size > 1) {
                            // The unit dropdown is only worth a stop when there are at least two
                            // units to choose from. With zero or one unit, focus jumps straight to
                            // price, even though the dropdown is still shown.
                            satuanFocus.requestFocus()
                        } else {
                            hargaFocus.requestFocus()
                        }
                    }
                ),
                singleLine = true
            )

            Spacer(Modifier.height(8.dp))

            // The unit dropdown is always rendered, and its own Next action continues the chain to
            // the price field.
            CommonExposedDropdown(
                selectedValue = satuanValue,
                label = "Satuan",
                options = units,
                onValueChange = onSatuanChange,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = satuanFocus,
                onNext = { hargaFocus.requestFocus() }
            )

            Spacer(Modifier.height(8.dp))

// Row Lokasi (opsional; tampil hanya jika ada >1 opsi)
            if (availableLokasis.size > 1) {
                // The location dropdown has no focus requester, so it is never part of the
                // keyboard chain. When onLokasiChange is null, a chosen location is not reported.
                CommonExposedDropdown(
                    selectedValue = lokasiValue.orEmpty(),
                    label = "Lokasi",
                    options = availableLokasis,
                    onValueChange = { onLokasiChange?.invoke(it) },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
            }

// Row Harga
            OutlinedTextField(
                value = hargaTFV,
                onValueChange = { tfv ->
                    hargaTFV = tfv
                    onHargaChange(tfv.text)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(hargaFocus)
                    .onFocusChanged { f ->
                        if (f.isFocused) {
                            // Price uses the same select-all-on-focus rule as qty, so retyping a
                            // price overwrites it.
                            hargaTFV = hargaTFV.copy(selection = androidx.compose.ui.text.TextRange(0, hargaTFV.text.length))
                        }
                    },
                textStyle = TextStyle(textAlign = TextAlign.End),
                label = { Text("Harga") },
                visualTransformation = ThousandSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = if (autoDisc) ImeAction.Done else ImeAction.Next),
                keyboardActions = KeyboardActions(
                    onDone = { if (autoDisc) onSave() },
                    onNext = { discFocus.requestFocus() }
                ),
                singleLine = true
            )

            // autoDisc also decides the price field's IME action. When it is true, price shows
            // Done and saves directly, and discFocus is never attached. When it is false, price
            // shows Next and moves focus to this discount field.
            if (!autoDisc) {
                Spacer(Modifier.height(8.dp))
                // The discount field binds the plain string from the parent, so it does not select
                // its text on focus. Done here is the last step of the chain and calls onSave.
                OutlinedTextField(
                    value = discountValue,
                    onValueChange = onDiscountChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(discFocus),
                    textStyle = TextStyle(textAlign = TextAlign.End),
                    label = { Text("Diskon") },
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSave() }),
                    singleLine = true
                )
            }

            Spacer(Modifier.height(24.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {

                // Save only calls onSave and never onClose, so the modal stays open until the
                // parent sets visible to false.
                CommonCompactButton(
                    text = "Simpan",
                    onClick = onSave,
                    modifier = Modifier.weight(1f)
                )

                // Every edit has already been pushed to the parent through the change callbacks.
                // Cancel just calls onClose, the same as dismissing the sheet, so reverting any
                // values is left to the parent.
                CommonCompactButton(
                    text = "Batal",
                    onClick = onClose,
                    modifier = Modifier.weight(1f),
                    containerColor = MaterialTheme.colorScheme.error
                )
            }

        }
    }
}
