package snr.keikopos.feature.akuntansi.laporan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.util.BackHandler

/** A report page: header with back, then [filters] and [content] on one scrolling card. */
@Composable
internal fun LaporanPage(title: String, subtitle: String, onBack: () -> Unit, filters: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The system back action leaves the page just as the header button does.
    BackHandler(enabled = true) { onBack() }
    Scaffold(topBar = { CommonTopAppBar(title = title, subtitle = subtitle, onBack = onBack) }, containerColor = Color.Transparent) { pv ->
        CommonSurfaceCard(Modifier.padding(pv).padding(CommonUiDimens.spacingSm).fillMaxSize()) {
            // The filters scroll together with the report, sharing one scroll state.
            Column(Modifier.padding(CommonUiDimens.spacingMd).verticalScroll(rememberScrollState())) {
                filters()
                content()
            }
        }
    }
}

/** The accounts of one part with their amounts, then its total. */
@Composable
internal fun BagianRows(bagian: LaporanBagian) {
    Text(bagian.judul, Modifier.padding(top = CommonUiDimens.spacingSm), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    // Account rows are indented under the part's title, and a missing name shows blank.
    bagian.akun.forEach { a -> AmountRow("${a.kodeAkun}  ${a.namaAkun ?: ""}", a.nilai(), indent = true) }
    AmountRow("Total ${bagian.judul}", bagian.total, bold = true)
}

@Composable
internal fun AmountRow(label: String, amount: Double, bold: Boolean = false, indent: Boolean = false) {
    // Indented rows mark accounts; the others are titles and totals.
    Row(Modifier.fillMaxWidth().padding(start = if (indent) CommonUiDimens.spacingMd else CommonUiDimens.spacingXXs, top = CommonUiDimens.spacingXXs)) {
        Text(label, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        // Negative amounts, such as a loss, are shown in the error colour.
        Text(formatCurrency(amount), fontWeight = if (bold) FontWeight.Bold else null, color = if (amount < 0) MaterialTheme.colorScheme.error else Color.Unspecified)
    }
    // Only bold rows, which are totals and balances, end with a divider.
    if (bold) HorizontalDivider()
}
