/*
 * Renders a RekapKasirViewModel and reads only its tanggal, userId, users, isLoading and rekap.
 * The date and cashier pickers call back into the view model, which sets the value and reloads the
 * recap. The card lists the sales totals, then the split by payment type, then the cash items that
 * lead to kasSeharusnya, with the items that lower the drawer shown as negative amounts. RekapLine
 * lays out each label and value row, and RekapKasirNavScreen hands the recap to a binding for the
 * navigator.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

/** The cashier recap of one day: sales by payment type and the cash that should be in the drawer. */
@Composable
fun RekapKasirScreen(viewModel: RekapKasirViewModel, onBack: () -> Unit) {
    // Loads once for each view model instance; later loads come from onTanggalChange and
    // onUserChange.
    LaunchedEffect(viewModel) { viewModel.load() }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonTopAppBar(title = "Rekap Kasir", subtitle = "Laporan harian penjualan per kasir", onBack = onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
            CommonInputDate(viewModel.tanggal, viewModel::onTanggalChange, "Tanggal", Modifier.width(180.dp))
            // "Semua Kasir" comes first, then one "id - name" entry per active user; the chosen
            // text is what the callback below receives.
            val options = listOf("Semua Kasir") + viewModel.users.map { "${it.first} - ${it.second}" }
            // A userId not found among users, for example before the first load has filled them,
            // shows as the bare id; an empty userId shows as "Semua Kasir".
            val selected = viewModel.users.firstOrNull { it.first == viewModel.userId }?.let { "${it.first} - ${it.second}" }
                ?: if (viewModel.userId.isEmpty()) "Semua Kasir" else viewModel.userId
            // Turns the chosen text back into an id: "Semua Kasir" gives "" for all cashiers, and
            // "K01 - Budi" gives "K01", the text before the first " - ".
            CommonExposedDropdown(selected, "Kasir", options, { v ->
                viewModel.onUserChange(if (v == "Semua Kasir") "" else v.substringBefore(" - "))
            }, Modifier.width(260.dp))
        }
        // The bar shows above the previous recap while a reload runs, because load leaves rekap in
        // place until the new one arrives.
        if (viewModel.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Nothing below the pickers shows until a load succeeds, and a failed reload keeps the
        // last recap on screen.
        val r = viewModel.rekap ?: return@Column
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                RekapLine("Jumlah Transaksi", r.jumlahTransaksi.toString())
                RekapLine("Total Penjualan", formatCurrency(r.totalPenjualan), bold = true)
                RekapLine("Total Diskon", formatCurrency(r.totalDiskon))
                HorizontalDivider()
                Text("Per Cara Bayar", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                RekapLine("Tunai", formatCurrency(r.tunai))
                // One line per bank, sorted by bank name; only banks with a non-cash amount above
                // zero appear.
                r.nonTunaiPerBank.forEach { (bank, v) -> RekapLine("Non Tunai - $bank", formatCurrency(v)) }
                RekapLine("Total Non Tunai", formatCurrency(r.nonTunai))
                // Credit sales bring no cash, so this figure is not part of kasSeharusnya.
                RekapLine("Kredit (Piutang)", formatCurrency(r.kredit))
                HorizontalDivider()
                Text("Kas", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                RekapLine("Penerimaan Piutang Tunai", formatCurrency(r.penerimaanPiutang))
                RekapLine("Kas Masuk", formatCurrency(r.kasMasuk))
                // These three lines are negated only for display, since kasSeharusnya subtracts
                // them; for example, cash sales of 500000, cash receivables of 100000, cash in of
                // 50000, cash out of 20000, costs of 30000 and no refunds give 600000.
                RekapLine("Kas Keluar", formatCurrency(-r.kasKeluar))
                RekapLine("Biaya Operasional", formatCurrency(-r.biayaOperasional))
                RekapLine("Retur Jual Tunai", formatCurrency(-r.returJual))
                HorizontalDivider()
                RekapLine("Kas Seharusnya", formatCurrency(r.kasSeharusnya), bold = true)
            }
        }
    }
}

/**
 * A label and value row: the label takes the remaining width through weight 1f, which pushes the
 * value to the right edge, and both are bold when [bold] is set.
 */
@Composable
internal fun RekapLine(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        Text(value, fontWeight = if (bold) FontWeight.Bold else null)
    }
}

/** The cashier recap as its own navigator screen (narrow windows). */
class RekapKasirNavScreen : Screen {
    @Composable
    override fun Content() = RekapKasirFullScreenBinding().Content()
}
