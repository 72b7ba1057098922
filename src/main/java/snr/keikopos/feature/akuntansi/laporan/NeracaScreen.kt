/*
 * Shows the balance sheet inside LaporanPage. The view model's date sets both the subtitle and the
 * date filter. Once the view model has a report, the page lists assets and their total, then
 * liabilities, equity, the current year's profit and the combined total. It ends with a bold line
 * saying whether the two sides match.
 */
package snr.keikopos.feature.akuntansi.laporan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.theme.successSoft

/** Balance sheet as of a date, from the posted journals; it says whether both sides balance. */
@Composable
fun NeracaScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Keyed on the switcher, so a different repository gets a new view model instead of one that
    // still reads the old source.
    val viewModel = remember(repositorySwitcher) { NeracaViewModel(repositorySwitcher) }
    LaporanPage(
        "Neraca", "Per ${formatDateStringRegional(viewModel.tanggal)}", onBack,
        filters = { CommonInputDate(viewModel.tanggal, viewModel::onTanggalChanged, "Per Tanggal", Modifier.fillMaxWidth()) }
    ) {
        // While report is null, only the header and the date filter are drawn.
        viewModel.report?.let { r ->
            BagianRows(r.aset)
            AmountRow("TOTAL ASET", r.totalAset, bold = true)
            BagianRows(r.kewajiban)
            BagianRows(r.ekuitas)
            AmountRow("Laba Tahun Berjalan", r.labaBerjalan, indent = true)
            AmountRow("TOTAL KEWAJIBAN DAN EKUITAS", r.totalPasiva, bold = true)
            // The difference is assets minus liabilities and equity, so a positive amount means
            // the asset side is larger; the line is green when balanced and uses the error colour
            // otherwise.
            Text(
                if (r.isBalanced) "Seimbang" else "Tidak seimbang: selisih ${formatCurrency(r.totalAset - r.totalPasiva)}",
                Modifier.padding(top = CommonUiDimens.spacingSm), fontWeight = FontWeight.Bold,
                color = if (r.isBalanced) successSoft else MaterialTheme.colorScheme.error
            )
        }
    }
}
