package snr.keikopos.feature.akuntansi.laporan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.akuntansi.AkunPickerDialog
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString

/** General ledger: one account's opening balance, the period's lines with the running balance, and the closing balance. */
@Composable
fun BukuBesarScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val viewModel = remember(repositorySwitcher) { BukuBesarViewModel(repositorySwitcher) }
    val akun = viewModel.akun
    // The subtitle stays empty until an account has been set.
    LaporanPage(
        "Buku Besar", akun?.let { "${it.kode} ${it.nama}" } ?: "", onBack,
        filters = {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // The field is read-only; the account changes only through the picker dialog.
                CommonCompactOutlinedInput(
                    value = akun?.let { "${it.kode} - ${it.nama}" } ?: "", onValueChange = {}, label = "Akun", readOnly = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = { IconButton(onClick = { viewModel.showPicker = true }) { Icon(Icons.Default.Search, "Pilih akun") } }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    // Each date field passes the other field's current value, so editing one end
                    // keeps the other.
                    CommonInputDate(viewModel.startDate, { viewModel.onPeriodChanged(it, viewModel.endDate) }, "Dari Tanggal", Modifier.weight(1f))
                    CommonInputDate(viewModel.endDate, { viewModel.onPeriodChanged(viewModel.startDate, it) }, "Sampai Tanggal", Modifier.weight(1f))
                }
            }
        }
    ) {
        // The period's lines sit between the opening and closing balances. With no lines, the
        // closing balance equals the opening one.
        AmountRow("Saldo Awal", viewModel.ledger.saldoAwal, bold = true)
        // The running balances are recomputed from the ledger each time lines is read.
        viewModel.lines.forEach { (l, saldo) ->
            Row(Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingXXs)) {
                Column(Modifier.weight(2f)) {
                    Text("${formatDateTimeString(l.tanggal.orEmpty())} · ${l.noJurnal}", style = MaterialTheme.typography.bodySmall)
                    Text(l.keterangan.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                }
                // A zero amount leaves its column blank, so each row shows only its side.
                Text(if (l.debet > 0) formatCurrency(l.debet) else "", Modifier.weight(1f))
                Text(if (l.kredit > 0) formatCurrency(l.kredit) else "", Modifier.weight(1f))
                Text(formatCurrency(saldo), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            }
            HorizontalDivider()
        }
        AmountRow("Saldo Akhir", viewModel.saldoAkhir, bold = true)
    }

    // The screen sets showPicker directly; choosing an account also closes the picker.
    if (viewModel.showPicker) {
        AkunPickerDialog(viewModel.akunList, onDismiss = { viewModel.showPicker = false }, onPick = viewModel::onAkunSelected)
    }
}
