package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale

// Row of action buttons that toggles between the purchase input and the history list.
@Composable
fun PembelianLandscapeActions(state: PembelianState, viewModel: PembelianViewModel) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button names the view that is not showing: RIWAYAT while the form is up, INPUT BARU
        // while the history list is up. Both only call toggleView, so the label flips when
        // state.showList changes.
        if (state.showList) {
             CommonCompactOutlinedButton("INPUT BARU", onClick = { viewModel.toggleView() }, icon = Icons.Default.Add)
        } else {
            CommonCompactOutlinedButton("RIWAYAT", onClick = { viewModel.toggleView() }, icon = Icons.AutoMirrored.Filled.List)
        }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
    }
}

// Builds the form column of the landscape purchase screen: the transaction number
// and location row, the supplier input, and the supplier's balance details when one is chosen.
// Members used here but declared elsewhere in this file:
//   private fun onNoTransaksiChange(it: String)
//   private fun onLokasiChange(it: String)
//   private fun onSupplierQueryChange(it: String)
//   @Composable private fun SupplierPickerContent(viewModel: PembelianViewModel)
@Composable
private fun PembelianTopArea(
    state: PembelianState,
    viewModel: PembelianViewModel
) {
    // Resolves the chosen supplier code against the loaded supplier list. When the code is blank
    // or not in the list this is null, and the balance row below falls back to "-".
    val supplier =
        state.listSupplier.firstOrNull { it.kode == state.beliHead.supplier }
    Column {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Both header fields are read-only, so typing never reaches their change handlers. The
            // number shows empty while noTrx is null.
            CommonCompactOutlinedInput(
                state.beliHead.noTrx.orEmpty(),
                { onNoTransaksiChange(it) },
                "No. Transaksi",
                Modifier.weight(1f),
                readOnly = true
            )

            CommonCompactOutlinedInput(
                state.selectedLokasi,
                { onLokasiChange(it) },
                "Lokasi",
                Modifier.weight(1f),
                readOnly = true
            )
        }
        // The supplier field cannot be typed into; the only way to change it is the search icon in
        // the trailing slot, which asks the view model to open the supplier finder.
        CommonCompactOutlinedInput(
            state.beliHead.namaSupplier.orEmpty(),
            { onSupplierQueryChange(it) },
            "Pilih Supplier (F4)",
            Modifier.fillMaxWidth(),
            readOnly = true,
            trailingIcon = {
                SupplierPickerContent(viewModel)
            }
        )
        val kodeSupplier = state.beliHead.supplier

        // The code and balance rows appear only once a non-blank supplier code is set on the
        // header; a null or whitespace-only code hides them.
        if (!kodeSupplier.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))

            // =========================
            // KODE SUPPLIER
            // =========================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Kode",
                    style = MaterialTheme.typography.labelMedium,
                )

                Text(
                    text = kodeSupplier,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(4.dp))

            // =========================
            // SALDO HUTANG
            // =========================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Saldo Hutang",
                    style = MaterialTheme.typography.labelMedium,
                )

                // Example: saldo 250000.0 is formatted and drawn in the error color, and saldo 0.0
                // in primary. A supplier missing from the list shows "-" in primary, because the
                // null saldo is treated as 0.0 for the color test.
                Text(
                    text = supplier?.saldo?.let { formatCurrency(it) } ?: "-",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = if ((supplier?.saldo ?: 0.0) > 0.0)
                        MaterialTheme.colorScheme.error
                    else
                        MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
private fun GrandTotalBlock(state: PembelianState) {
    // Right-aligned label and amount, drawn in white because its only caller places it on the
    // primary-colored Surface of the summary column.
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Text(text = "GRAND TOTAL", color = Color.White, style = MaterialTheme.typography.labelSmall)
        Text(
            text = formatCurrency(state.grandTotal),
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}

private fun onDiscAkhirChangedCallback(viewModel: PembelianViewModel, value: String) {
    viewModel.onDiscAkhirChange(value.toDoubleLocale())
}

private fun onTunaiFocusCallback(viewModel: PembelianViewModel, keyboardActions: KeyboardActionScope) {
    // Records FocusTarget.Tunai in the view model instead of moving focus here; this is what the
    // Next action on the discount field runs.
    viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
}

private fun onTunaiChangedCallback(viewModel: PembelianViewModel, value: String) {
    // Cash text is parsed the same way as the discount; the card-mode follow-up is added by the
    // onTunaiChange wrapper, not here.
    viewModel.onTunaiChange(value.toDoubleLocale())
}

private fun onNonTunaiFocusCallback(viewModel: PembelianViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.updateFocusTarget(PembelianState.FocusTarget.NonTunai)
}

private fun onBankSelectedCallback(viewModel: PembelianViewModel, bank: String) {
    viewModel.onBankChange(bank)
}

// Unparseable input counts as zero days
private fun onJatuhTempoDaysChangedCallback(viewModel: PembelianViewModel, days: String) {
    // Example: "30" gives 30, while "" after clearing gives 0, which the due-date field then shows
    // as blank.
    viewModel.onJatuhTempoDaysChange(days.toIntOrNull() ?: 0)
}

private fun onCardPaymentToggledCallback(viewModel: PembelianViewModel, label: String) {
    // Maps the tab id to the card flag: only "non_tunai" switches card payment on, and "tunai" or
    // any other id switches it off. The ids must match those in methodTabs.
    viewModel.toggleCardPayment(label == "non_tunai")
}

private fun onSaveTransactionCallback(viewModel: PembelianViewModel, keyboardActions: KeyboardActionScope) {
    // Runs saveTransaction for the Done action of the due-date field.
    viewModel.saveTransaction()
}

// This part of the file holds the right-hand column of the landscape purchase form:
// the summary rows, the discount, cash, payment tab, bank, due-date fields and the save button.
// It uses these members declared in other parts of the file:
//   private fun onDiscAkhirChange(viewModel: PembelianViewModel, value: String)
//   private fun discPreviewKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean
//   private fun onDiscAkhirImeAction(viewModel: PembelianViewModel, action: KeyboardActionScope)
//   @Composable private fun PembelianLandscapeSurfaceContent(state: PembelianState)
//   private fun onTunaiChange(viewModel: PembelianViewModel, value: String)
//   private fun bayarPreviewKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean
//   private fun onTunaiImeAction(viewModel: PembelianViewModel, action: KeyboardActionScope)
//   private fun onPaymentTabChange(viewModel: PembelianViewModel, value: String)
//   private fun onBankChange(viewModel: PembelianViewModel, value: String)
//   private fun onJatuhTempoChange(viewModel: PembelianViewModel, value: String)
//   private fun jatuhTempoPreviewKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean
//   private fun onJatuhTempoImeAction(viewModel: PembelianViewModel, action: KeyboardActionScope)

@Composable
private fun PembelianLandscapeColumnContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester
) {
    // Fields appear in keyboard order: discount, grand total, cash, payment method, bank when
    // paying by card, and due date while a balance is open. The remaining balance and the save
    // button come last.
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Text(
            "Ringkasan Pembelian",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )

        SummaryRow("Subtotal", formatCurrency(state.subtotalAll))
        // The discount total is formatted and then prefixed with a minus sign, so it reads as a
        // deduction and is drawn in the error color.
        SummaryRow("Total Potongan", "-${formatCurrency(state.discountAll)}", MaterialTheme.colorScheme.error)

        // A stored 0.0 is shown as an empty field, so the user types into a blank box instead of
        // deleting a zero. Any other amount is formatted with formatInputNumber.
        val discAkhirValue = if (state.beliHead.discAkhir == 0.0) "" else formatInputNumber(state.beliHead.discAkhir ?: 0.0)

        // The thousand separators come from the visual transformation, which changes only what is
        // drawn; the text passed to onValueChange is what the user typed.
        CommonCompactOutlinedInput(
            value = discAkhirValue,
            onValueChange = { newValue -> onDiscAkhirChange(viewModel, newValue) },
            label = "Potongan Akhir",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(discFocus)
                .onPreviewKeyEvent(discPreviewKeyHandler(viewModel)),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onDiscAkhirImeAction(viewModel, this) }),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End
        )

        // The grand total sits on a primary-colored Surface, which is why GrandTotalBlock draws
        // its text in white.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.primary
        ) {
            PembelianLandscapeSurfaceContent(state)
        }

        // Same blank-for-zero rule as the discount, applied to the cash amount.
        val bayarValue = if (state.beliHead.tunai == 0.0) "" else formatInputNumber(state.beliHead.tunai ?: 0.0)

        // Enter from a hardware keyboard is caught by the preview handler, and the soft keyboard's
        // Next action calls the same afterTunai step, so both keys lead to the same next move.
        CommonCompactOutlinedInput(
            value = bayarValue,
            onValueChange = { newValue -> onTunaiChange(viewModel, newValue) },
            label = "TUNAI",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(bayarFocus)
                .onPreviewKeyEvent(bayarPreviewKeyHandler(viewModel)),
            fontWeight = FontWeight.Bold,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onTunaiImeAction(viewModel, this) }),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End
        )

        // The tab ids are the strings onCardPaymentToggledCallback compares against.
        val methodTabs = listOf(
            ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
            ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
        )

        // The selected tab is derived from state.isCardPayment on every composition rather than
        // held locally, so a change made in the view model moves the tab too.
        val selectedTab = if (state.isCardPayment) "non_tunai" else "tunai"

        ModernTab(
            tabs = methodTabs,
            selectedId = selectedTab,
            onTabSelected = { id -> onPaymentTabChange(viewModel, id) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false,
            true
        )

        // The bank picker exists only in card mode; a null bank is shown as an empty selection,
        // and the options come from the view model.
        if (state.isCardPayment) {
            CommonExposedDropdown(
                selectedValue = state.beliHead.bank ?: "",
                label = "Bank (EDC)",
                options = viewModel.availableBanks,
                onValueChange = { b -> onBankChange(viewModel, b) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // The due-date field is composed only while sisa is above zero, for example 40000 still
        // owed. At 0 or below it is left out and jatuhTempoFocus is attached to nothing.
        if (state.sisa > 0) {
            // Zero days is drawn as empty. A cleared or unparseable entry also ends up here, since
            // the change callback stores it as 0.
            CommonCompactOutlinedInput(
                value = if (state.inputJatuhTempoDays == 0) "" else state.inputJatuhTempoDays.toString(),
                onValueChange = { newValue -> onJatuhTempoChange(viewModel, newValue) },
                label = "Jatuh Tempo (Hari)",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(jatuhTempoFocus)
                    .onPreviewKeyEvent(jatuhTempoPreviewKeyHandler(viewModel)),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onJatuhTempoImeAction(viewModel, this) }),
                textAlign = TextAlign.End
            )
        }

        // An open balance is shown in the error color, a settled one in green
        SummaryRow(
            label = "Sisa / Hutang",
            value = formatCurrency(state.sisa),
            color = if (state.sisa > 0) MaterialTheme.colorScheme.error else Color(0xFF4CAF50)
        )

        // Enabled only when the cart has items, and shows a loading state while state.isSaving is
        // true.
        CommonPrimaryButton(
            text = "SIMPAN TRANSAKSI",
            onClick = { viewModel.saveTransaction() },
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving
        )
    }

}

// ============================================================================
// HELPERS OF THE FORM ABOVE
// ============================================================================

// The header fields are read-only: the number is generated, the location comes from the session
// and the supplier from the picker.
private fun onNoTransaksiChange(it: String) {}

private fun onLokasiChange(it: String) {}

private fun onSupplierQueryChange(it: String) {}

@Composable
private fun SupplierPickerContent(viewModel: PembelianViewModel) {
    // Opening the supplier finder is left to the view model; this icon is the only editable entry
    // point of the supplier field.
    CommonIconButton(Icons.Default.PersonSearch, onClick = { viewModel.openFindSupplier() }, contentDescription = "Cari Supplier (F4)", tint = MaterialTheme.colorScheme.primary)
}

/**
 * Label on the left and bold value on the right. The color defaults to onSurface and is overridden
 * for the discount and the remaining balance.
 */
@Composable
private fun SummaryRow(label: String, value: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = color)
    }
}

/**
 * Pushes the grand total to the right edge of the full-width Surface.
 */
@Composable
private fun PembelianLandscapeSurfaceContent(state: PembelianState) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        GrandTotalBlock(state)
    }
}

/**
 * From here on, most wrappers only forward to the callbacks above, giving each field of
 * PembelianLandscapeColumnContent a handler that takes the view model explicitly.
 */
private fun onDiscAkhirChange(viewModel: PembelianViewModel, value: String) = onDiscAkhirChangedCallback(viewModel, value)

/**
 * Hardware key handling for the discount field is built by PembelianLandscapeEnterFocusTunai.
 */
private fun discPreviewKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean = PembelianLandscapeEnterFocusTunai(viewModel)

/**
 * Next on the soft keyboard records the cash field as the focus target.
 */
private fun onDiscAkhirImeAction(viewModel: PembelianViewModel, action: KeyboardActionScope) = onTunaiFocusCallback(viewModel, action)

/** A non-cash payment keeps covering what the cash leaves open. */
private fun onTunaiChange(viewModel: PembelianViewModel, value: String) {
    onTunaiChangedCallback(viewModel, value)
    // The cash amount is stored first. Card payment is then re-sent as on, but only when it is
    // already on; with cash payment no toggle call is made.
    if (viewModel.state.isCardPayment) viewModel.toggleCardPayment(true)
}

/** Enter on the cash field: to the due date while something stays open, else save. */
private fun afterTunai(viewModel: PembelianViewModel) {
    // Reads viewModel.state when the key is pressed rather than the state captured at composition.
    // Example: with sisa 40000 the focus target becomes the due date, while with sisa 0 or below
    // the transaction is saved at once.
    if (viewModel.state.sisa > 0) viewModel.updateFocusTarget(PembelianState.FocusTarget.JatuhTempo) else viewModel.saveTransaction()
}

/**
 * Only a key-down of Enter or numpad Enter is consumed by returning true, so the key-up and every
 * other key pass on to the text field.
 */
private fun bayarPreviewKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
        afterTunai(viewModel)
        true
    } else false
}

/**
 * The soft keyboard's Next action takes the same route as the hardware Enter key.
 */
private fun onTunaiImeAction(viewModel: PembelianViewModel, action: KeyboardActionScope) = afterTunai(viewModel)

private fun onPaymentTabChange(viewModel: PembelianViewModel, value: String) = onCardPaymentToggledCallback(viewModel, value)

private fun onBankChange(viewModel: PembelianViewModel, value: String) = onBankSelectedCallback(viewModel, value)

private fun onJatuhTempoChange(viewModel: PembelianViewModel, value: String) = onJatuhTempoDaysChangedCallback(viewModel, value)

/**
 * Hardware key handling for the due-date field is built by PembelianLandscapeEnterSaveTransaction,
 * while the soft keyboard's Done action below calls saveTransaction directly.
 */
private fun jatuhTempoPreviewKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean = PembelianLandscapeEnterSaveTransaction(viewModel)

private fun onJatuhTempoImeAction(viewModel: PembelianViewModel, action: KeyboardActionScope) = onSaveTransactionCallback(viewModel, action)

/**
 * The wide-screen purchase form: header, item entry and cart on the left, the summary and
 * payment on the right.
 */
@Composable
fun PembelianLandscapeContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hppFocus: FocusRequester,
    satuanFocus: FocusRequester,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    nonTunaiFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
    onShowCalcHarga: () -> Unit,
    onShowCalcPPN: () -> Unit,
    onShowScanner: () -> Unit
) {
    // The two columns share the width 0.65 to 0.35 by weight, so the form keeps its proportions on
    // any wide screen.
    Row(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Column(modifier = Modifier.weight(0.65f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                    PembelianTopArea(state, viewModel)
                }
            }
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                    // The three handlers are wrapped in remember keyed on the view model, so the
                    // same instances are passed on each recomposition and are rebuilt only when a
                    // different view model arrives.
                    PembelianItemEntry(
                        state = state,
                        viewModel = viewModel,
                        barcodeFocus = barcodeFocus,
                        qtyFocus = qtyFocus,
                        hppFocus = hppFocus,
                        satuanFocus = satuanFocus,
                        onShowCalcHarga = onShowCalcHarga,
                        onShowCalcPPN = onShowCalcPPN,
                        onShowScanner = onShowScanner,
                        onKodeChange = remember(viewModel) { PembelianLandscapeKodeInputChange(viewModel) },
                        onBarcodeKey = remember(viewModel) { PembelianLandscapeEnterCheckBarang(viewModel) },
                        onLokasiChange = remember(viewModel) { PembelianLandscapeLokasiChange(viewModel) }
                    )
                }
            }
            // weight(1f) gives the cart card all the height left after the header and item entry
            // cards.
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
                PembelianCartList(state, viewModel, Modifier.fillMaxSize())
            }
        }
        // The summary column scrolls on its own, because its fields can be taller than the screen,
        // most of all in card mode with a due date.
        CommonSurfaceCard(modifier = Modifier.weight(0.35f).fillMaxHeight().verticalScroll(rememberScrollState())) {
            PembelianLandscapeColumnContent(state, viewModel, discFocus, bayarFocus, jatuhTempoFocus)
        }
    }
}

/** The payment part of the narrow layout, in its bottom sheet: the same fields as the wide form. */
@Composable
fun PembelianMobilePaymentSheet(
    state: PembelianState,
    viewModel: PembelianViewModel,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    nonTunaiFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester
) {
    // The shared column has no scroll of its own, so the sheet wraps it in one, as the wide layout
    // does with its card.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        PembelianLandscapeColumnContent(state, viewModel, discFocus, bayarFocus, jatuhTempoFocus)
    }
}
