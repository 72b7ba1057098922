package snr.keikopos.feature.akuntansi.laporan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatDateStringRegional

/** Profit and loss of a period, from the posted journals. */
@Composable
fun LabaRugiScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val viewModel = remember(repositorySwitcher) { LabaRugiViewModel(repositorySwitcher) }
    LaporanPage(
        "Laba Rugi", "${formatDateStringRegional(viewModel.startDate)} - ${formatDateStringRegional(viewModel.endDate)}", onBack,
        filters = {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                CommonInputDate(viewModel.startDate, { viewModel.onPeriodChanged(it, viewModel.endDate) }, "Dari Tanggal", Modifier.weight(1f))
                CommonInputDate(viewModel.endDate, { viewModel.onPeriodChanged(viewModel.startDate, it) }, "Sampai Tanggal", Modifier.weight(1f))
            }
        }
    ) {
        // Only the filters show until the first load completes.
        viewModel.report?.let { r ->
            BagianRows(r.pendapatan)
            BagianRows(r.hpp)
            // Gross profit comes after revenue and cost of goods. Operating profit then takes off
            // expenses, and net profit adds the other revenue and expenses.
            AmountRow("Laba Kotor", r.labaKotor, bold = true)
            BagianRows(r.beban)
            AmountRow("Laba Usaha", r.labaUsaha, bold = true)
            BagianRows(r.pendapatanLain)
            BagianRows(r.bebanLain)
            AmountRow("Laba Bersih", r.labaBersih, bold = true)
        }
    }
}
