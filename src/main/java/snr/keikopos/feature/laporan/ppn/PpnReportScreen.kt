/*
 * Shows the PPN keluaran or masukan of a date range at a chosen rate. The two dates and the rate
 * text are remembered state, and a LaunchedEffect keyed on them and the type builds a new report
 * from buildPpnReport off the main thread whenever any of them changes. The table shows only once
 * a report exists; a failed load clears it, so only the inputs remain. PpnReportNavScreen picks
 * one of two screen bindings for the navigator by its flag.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.laporan.ReportTable
import snr.keikopos.feature.laporan.formatReportNumber
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.util.logToFile
import java.time.LocalDate

/** The PPN keluaran or masukan of a period (this month at first), per note with its totals. */
@Composable
fun PpnReportScreen(type: PpnReportType, onBack: () -> Unit) {
    val db = LocalRepositorySwitcher.current.repoContext.db
    val today = remember { LocalDate.now() }
    // The first and last day of the current month; lengthOfMonth gives the right end for every
    // month, such as 28 or 29 for February.
    var dari by remember { mutableStateOf(today.withDayOfMonth(1).toString()) }
    var sampai by remember { mutableStateOf(today.withDayOfMonth(today.lengthOfMonth()).toString()) }
    // The rate is read from the settings once and kept as text without a trailing ".0" when whole,
    // so 11.0 shows as "11" and 11.5 as "11.5".
    var tarif by remember { mutableStateOf(defaultPpnRate().let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }) }
    var report by remember { mutableStateOf<PpnReport?>(null) }
    // A change to any key cancels the running load and starts a new one, so the table follows
    // every keystroke in the inputs.
    LaunchedEffect(type, dari, sampai, tarif) {
        report = try {
            // A comma counts as the decimal point, so "11,5" becomes 11.5; text that is no number,
            // such as "." or "1.2.3", gives 0.0, and then notes without a saved PPN show a PPN of
            // 0.
            withContext(Dispatchers.IO) { buildPpnReport(db, type, dari, sampai, tarif.replace(',', '.').toDoubleOrNull() ?: 0.0) }
        } catch (e: Exception) {
            // On failure the report becomes null rather than keeping the previous one, so no
            // figures from an older period stay on screen.
            logToFile("PpnReport", "Gagal memuat PPN: ${e.message}"); null
        }
    }
    val title = if (type == PpnReportType.KELUARAN) "PPN Keluaran" else "PPN Masukan"
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonTopAppBar(
            title = title,
            subtitle = if (type == PpnReportType.KELUARAN) "Laporan PPN dari penjualan (Output VAT)" else "Laporan PPN dari pembelian (Input VAT)",
            onBack = onBack
        )
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
            // Only the `yyyy-MM-dd` part of the picked value is kept, matching the date prefix the
            // query compares.
            CommonInputDate(dari, { dari = it.take(10) }, "Dari", Modifier.width(170.dp))
            CommonInputDate(sampai, { sampai = it.take(10) }, "Sampai", Modifier.width(170.dp))
            // Only digits, commas and dots can be typed; the parse above turns the result into a
            // number.
            CommonCompactOutlinedInput(tarif, { tarif = it.filter { c -> c.isDigit() || c == ',' || c == '.' } }, "Tarif PPN (%)", Modifier.width(130.dp))
        }
        // Ends the column here until a report has loaded, so the table never renders without data.
        val r = report ?: return@Column
        // The date column drops any time part, and the footer counts the notes and shows the
        // report's own DPP and PPN totals.
        ReportTable(
            headers = listOf("No Trx", "Tanggal", if (type == PpnReportType.KELUARAN) "Customer" else "Supplier", "DPP", "PPN"),
            rows = r.rows.map { listOf(it.noTrx, it.tanggal.take(10), it.nama, formatReportNumber(it.dpp), formatReportNumber(it.ppn)) },
            weights = listOf(1.2f, 1f, 1.5f, 1f, 1f),
            footer = listOf("TOTAL", "${r.rows.size} nota", "", formatReportNumber(r.totalDpp), formatReportNumber(r.totalPpn))
        )
    }
}

/** The PPN report as its own navigator screen (narrow windows): masukan when [showMasukan]. */
class PpnReportNavScreen(private val showMasukan: Boolean) : Screen {
    @Composable
    override fun Content() = if (showMasukan) PpnMasukanScreenBinding().Content() else PpnKeluaranScreenBinding().Content()
}
