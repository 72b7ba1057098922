package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.VoidPreviewData

@Composable
private fun PenjualanVoidInfo(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only a voidType of exactly "VOID" is labelled "Transaksi". Any other value, null
        // included, is labelled "Draft".
        Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        // The customer line is left out when the name is null, empty or only whitespace.
        if (!preview.namaCustomer.isNullOrBlank()) Text("Customer: ${preview.namaCustomer}")
        HorizontalDivider()
        // The reason field takes the caller's focus requester so the caller can move focus into
        // it. onVoidPreviewKey sees each key event before the field does.
        CommonCompactOutlinedInput(
            value = state.voidReason,
            onValueChange = viewModel::onVoidReasonChange,
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { event -> onVoidPreviewKey(state, viewModel, event) },
        )
    }
}

@Composable
private fun PenjualanSupervisorPinButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = { confirmSupervisorPin(viewModel) }) {}
}

@Composable
private fun PenjualanCancelVoidButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = viewModel::voidCancelAction) {}
}
