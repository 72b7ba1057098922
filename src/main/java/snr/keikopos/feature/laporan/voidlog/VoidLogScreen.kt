/*
 * Lists the void_log entries of a date range. loadVoidLog selects the rows whose date prefix falls
 * in the range and maps each one into a VoidLogRow, with empty strings for missing text.
 * VoidLogScreen keeps both dates as remembered state and reloads on the IO dispatcher whenever
 * either changes. It then shows the rows in a ReportTable whose footer counts the voids and sums
 * their items and totals.
 */
package snr.keikopos.feature.laporan.voidlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.ReportTable
import snr.keikopos.feature.laporan.formatReportNumber
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import java.time.LocalDate

/** One void as the sales screen records it: a saved sale ([voidType] "VOID") or a dropped draft. */
data class VoidLogRow(
    val tanggal: String,
    val voidType: String,
    val noTrx: String,
    val total: Double,
    val totalItem: Int,
    val namaCustomer: String,
    val alasan: String,
    val userId: String,
    val authorizedBy: String
)

/** The voids dated [dari]..[sampai] (`yyyy-MM-dd`, both included), oldest first. */
fun loadVoidLog(db: KeikoDatabase, dari: String, sampai: String): List<VoidLogRow> = db.query(
    "SELECT * FROM void_log WHERE substr(tanggal, 1, 10) BETWEEN ? AND ? ORDER BY tanggal", dari.take(10), sampai.take(10)
) {
    /**
     * Columns are read by name, so the order of `SELECT *` does not matter; null text becomes ""
     * so no cell ever shows null.
     */
    VoidLogRow(
        it.getString("tanggal") ?: "", it.getString("void_type") ?: "", it.getString("no_trx") ?: "", it.getDouble("total"),
        it.getInt("total_item"), it.getString("nama_customer") ?: "", it.getString("alasan") ?: "", it.getString("user_id") ?: "",
        it.getString("authorized_by") ?: ""
    )
}

/** Riwayat pembatalan & abandoned cart: the voids of a period (today at first) with their total. */
@Composable
fun VoidLogScreen(onBack: () -> Unit) {
    val db = LocalRepositorySwitcher.current.repoContext.db
    // Both dates start at today, so the first view lists only today's voids.
    var dari by remember { mutableStateOf(LocalDate.now().toString()) }
    var sampai by remember { mutableStateOf(LocalDate.now().toString()) }
    var rows by remember { mutableStateOf<List<VoidLogRow>>(emptyList()) }
    // Each change of either date replaces the whole list with the new result; the old rows stay
    // visible until the query returns.
    LaunchedEffect(dari, sampai) { rows = withContext(Dispatchers.IO) { loadVoidLog(db, dari, sampai) } }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonTopAppBar(title = "Void Log", subtitle = "Riwayat pembatalan & abandoned cart", onBack = onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
            // Only the first ten characters are kept, and the query compares the same prefix of
            // each stored tanggal, so an entry with a time part on the end day still falls inside
            // the range.
            CommonInputDate(dari, { dari = it.take(10) }, "Dari", Modifier.width(170.dp))
            CommonInputDate(sampai, { sampai = it.take(10) }, "Sampai", Modifier.width(170.dp))
        }
        // The nine weights line up with the nine headers; the time column shows the full stored
        // tanggal, time included, and the footer gives the row count, the item sum and the total
        // sum under their own columns.
        ReportTable(
            headers = listOf("Waktu", "Jenis", "No Trx", "Customer", "Item", "Total", "Alasan", "User", "Otorisasi"),
            rows = rows.map { listOf(it.tanggal, it.voidType, it.noTrx, it.namaCustomer, it.totalItem.toString(), formatReportNumber(it.total), it.alasan, it.userId, it.authorizedBy) },
            weights = listOf(1.4f, 0.8f, 1.2f, 1f, 0.5f, 0.9f, 1.5f, 0.7f, 0.8f),
            footer = listOf("TOTAL", "${rows.size} void", "", "", rows.sumOf { it.totalItem }.toString(), formatReportNumber(rows.sumOf { it.total }), "", "", "")
        )
    }
}
