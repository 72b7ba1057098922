package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale

@Composable
private fun GrandTotalBlock(state: PembelianState) {
    // End alignment keeps the label and amount right-aligned on top of each other.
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

/**
 * Focusing the cash field only records the focus target; no amount or state value changes here.
 */
private fun onTunaiFocusCallback(viewModel: PembelianViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
}

private fun onTunaiChangedCallback(viewModel: PembelianViewModel, value: String) {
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
    viewModel.onJatuhTempoDaysChange(days.toIntOrNull() ?: 0)
}

private fun onCardPaymentToggledCallback(viewModel: PembelianViewModel, label: String) {
    // Only the exact label "non_tunai" turns card payment on. Any other label, including a
    // different case, passes false.
    viewModel.toggleCardPayment(label == "non_tunai")
}

private fun onSaveTransactionCallback(viewModel: PembelianViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.saveTransaction()
}
