package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber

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
        // The discount total is shown with a leading minus sign and in the error color. For
        // example, 5000 becomes "-" followed by the formatted 5000.
        SummaryRow("Total Potongan", "-${formatCurrency(state.discountAll)}", MaterialTheme.colorScheme.error)

        // A zero discount is shown as an empty field, so typing starts from blank instead of after
        // a "0". A null discount fails the zero test and is formatted from 0.0.
        val discAkhirValue = if (state.beliHead.discAkhir == 0.0) "" else formatInputNumber(state.beliHead.discAkhir ?: 0.0)

        // onPreviewKeyEvent runs before the text field sees a key, so discPreviewKeyHandler can
        // consume a key before it edits the text. ThousandSeparatorTransformation only changes how
        // the digits are displayed; onDiscAkhirChange receives the unformatted input.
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

        // The primary-colored block sits between the discount and cash fields. Its contents come
        // from PembelianLandscapeSurfaceContent.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.primary
        ) {
            PembelianLandscapeSurfaceContent(state)
        }

        // Same rule as the discount: a zero cash amount shows as an empty field, and a null one is
        // formatted from 0.0.
        val bayarValue = if (state.beliHead.tunai == 0.0) "" else formatInputNumber(state.beliHead.tunai ?: 0.0)

        // Cash input follows the discount field and comes before the due-date field, matching the
        // order of bayarFocus between discFocus and jatuhTempoFocus.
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

        val methodTabs = listOf(
            ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
            ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
        )

        // The ids here must match the ModernTabItem ids above. onPaymentTabChange receives exactly
        // "tunai" or "non_tunai".
        val selectedTab = if (state.isCardPayment) "non_tunai" else "tunai"

        ModernTab(
            tabs = methodTabs,
            selectedId = selectedTab,
            onTabSelected = { id -> onPaymentTabChange(viewModel, id) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false,
            true
        )

        // A bank is asked for only on the non-cash tab. A null bank is shown as an empty
        // selection.
        if (state.isCardPayment) {
            CommonExposedDropdown(
                selectedValue = state.beliHead.bank ?: "",
                label = "Bank (EDC)",
                options = viewModel.availableBanks,
                onValueChange = { b -> onBankChange(viewModel, b) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // The due-date field exists only while a balance remains (sisa above zero). While it is
        // hidden, jatuhTempoFocus is attached to nothing, so focus cannot be moved to it.
        if (state.sisa > 0) {
            // Zero days shows as an empty field. The Done action ends the keyboard chain here,
            // unlike the Next action on the two fields above.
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

        // Saving is disabled while the cart is empty. isSaving shows progress on the button.
        CommonPrimaryButton(
            text = "SIMPAN TRANSAKSI",
            onClick = { saveTransaction(viewModel) },
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving
        )
    }

}
