package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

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
    // Null when no listed supplier matches the header's code, including when no code is set; the
    // balance row then falls back to "-".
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

            // A null transaction number shows as an empty field.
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
        // Read-only, so the supplier is chosen through the picker in the suffix rather than typed.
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
        // Kept in a local so the blank check below smart-casts it to a non-null String for the
        // code Text.
        val kodeSupplier = state.beliHead.supplier

        // A blank code counts as no supplier, so the code and balance rows stay hidden.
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

                // A positive balance (e.g. 150000.0) is drawn in the error colour; zero, negative
                // or unknown balances use primary, and an unmatched supplier shows "-".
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
