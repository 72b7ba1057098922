package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CurrencyText
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem

/**
 * Shows the return total, the cash or card choice, the bank for card payment and the save button.
 */
@Composable
fun ReturJualSummarySection(state: ReturJualState, viewModel: ReturJualViewModel) {
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.primary
        ) {
            Row(
                modifier = Modifier.padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One content colour for both the label and the amount keeps them readable against
                // the primary background.
                val contentColor = MaterialTheme.colorScheme.onPrimary
                // The label is drawn 4dp above its vertically centred position beside the amount.
                Text(
                    text = "TOTAL RETUR",
                    style = MaterialTheme.typography.labelMedium,
                    color = contentColor,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    modifier = Modifier.offset(y = (-4).dp)
                )

                CurrencyText(
                    amount = state.totalRetur,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
                    ),
                    color = contentColor
                )
            }
        }

        // The selected tab key decides between cash and card payment
        ModernTab(
            tabs = listOf(
                ModernTabItem(id = "tunai", title = "Tunai", icon = Icons.Default.Payments),
                ModernTabItem(id = "non_tunai", title = "Non-Tunai", icon = Icons.Default.CreditCard)
            ),
            selectedId = if (state.isCardPayment) "non_tunai" else "tunai",
            onTabSelected = { id -> viewModel.toggleCardPayment(id == "non_tunai") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false,
            true
        )

        // The bank picker appears only for card payment; switching back to cash hides it but does
        // not clear the bank already in returHead.
        if (state.isCardPayment) {
            // A null bank is shown as an empty string, so the dropdown starts with no bank
            // selected.
            CommonExposedDropdown(
                label = "Bank (EDC)",
                selectedValue = state.returHead.bank ?: "",
                onValueChange = viewModel::onBankChange,
                options = viewModel.availableBanks,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Saving is allowed only with at least one cart item, and the button shows a loading state
        // while state.isSaving is true.
        CommonPrimaryButton(
            text = "SIMPAN TRANSAKSI",
            onClick = viewModel::saveTransaction,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving
        )
    }
}
