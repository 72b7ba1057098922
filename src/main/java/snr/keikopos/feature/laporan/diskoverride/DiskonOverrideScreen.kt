/*
 * Loads the logged price and discount overrides for a date range and lists them in a ReportTable.
 * The two dates are state that start at today. A LaunchedEffect keyed on both dates reloads on the
 * IO dispatcher whenever either one changes, and the result replaces rows. The footer gives the
 * number of changes and the totals of discount and of potongan.
 */
package snr.keikopos.feature.laporan.diskoverride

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

/** One price or discount changed at the till with a supervisor's approval; [potongan] is what it gave away. */
data class DiskonOverrideRow(
    val tanggal: String,
    val noTrx: String,
    val kodeBarang: String,
    val namaBarang: String,
    val hargaAwal: Double,
    val hargaBaru: Double,
    val discount: Double,
    val userId: String,
    val authorizedBy: String
) {
    /**
     * The price cut is floored at zero, then the discount is added. For example, 10000 to 8000
     * with a discount of 500 gives 2500, while a raise from 10000 to 12000 with a discount of 500
     * gives only 500.
     */
    val potongan: Double get() = (hargaAwal - hargaBaru).coerceAtLeast(0.0) + discount
}

/** The overrides dated [dari]..[sampai] (`yyyy-MM-dd`, both included), oldest first. */
fun loadDiskonOverride(db: KeikoDatabase, dari: String, sampai: String): List<DiskonOverrideRow> = db.query(
    "SELECT l.*, b.nama AS nama_barang FROM discount_override_log l LEFT JOIN barang b ON b.kode = l.kode_barang " +
        "WHERE substr(l.tanggal, 1, 10) BETWEEN ? AND ? ORDER BY l.tanggal", dari.take(10), sampai.take(10)
) {
    // Null text columns become empty strings. nama_barang comes from a LEFT JOIN, so it is empty
    // when the product is missing, and the screen then shows the code instead.
    DiskonOverrideRow(
        it.getString("tanggal") ?: "", it.getString("no_trx") ?: "", it.getString("kode_barang") ?: "", it.getString("nama_barang") ?: "",
        it.getDouble("harga_awal"), it.getDouble("harga_baru"), it.getDouble("discount"), it.getString("user_id") ?: "",
        it.getString("authorized_by") ?: ""
    )
}

/** Riwayat perubahan harga/disk: the overrides of a period (today at first) with their total. */
@Composable
fun DiskonOverrideScreen(onBack: () -> Unit) {
    // The database is read from the current repository switcher on each composition.
    val db = LocalRepositorySwitcher.current.repoContext.db
    var dari by remember { mutableStateOf(LocalDate.now().toString()) }
    var sampai by remember { mutableStateOf(LocalDate.now().toString()) }
    var rows by remember { mutableStateOf<List<DiskonOverrideRow>>(emptyList()) }
    // A change of either date restarts the effect and cancels a load still running, so an older
    // range cannot overwrite the newer result.
    LaunchedEffect(dari, sampai) { rows = withContext(Dispatchers.IO) { loadDiskonOverride(db, dari, sampai) } }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonTopAppBar(title = "Diskon Override", subtitle = "Riwayat perubahan harga/disk", onBack = onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
            // Only the date part of the picked value is kept, which is what the query compares
            // against.
            CommonInputDate(dari, { dari = it.take(10) }, "Dari", Modifier.width(170.dp))
            CommonInputDate(sampai, { sampai = it.take(10) }, "Sampai", Modifier.width(170.dp))
        }
        ReportTable(
            headers = listOf("Waktu", "No Trx", "Barang", "Harga Awal", "Harga Baru", "Diskon", "Potongan", "User", "Otorisasi"),
            rows = rows.map {
                // The product column falls back to the code when the name is empty.
                listOf(it.tanggal, it.noTrx, it.namaBarang.ifEmpty { it.kodeBarang }, formatReportNumber(it.hargaAwal), formatReportNumber(it.hargaBaru),
                    formatReportNumber(it.discount), formatReportNumber(it.potongan), it.userId, it.authorizedBy)
            },
            weights = listOf(1.4f, 1.2f, 1.5f, 0.9f, 0.9f, 0.8f, 0.9f, 0.7f, 0.8f),
            footer = listOf("TOTAL", "${rows.size} perubahan", "", "", "", formatReportNumber(rows.sumOf { it.discount }), formatReportNumber(rows.sumOf { it.potongan }), "", "")
        )
    }
}
