/*
 * Renders a report table inside a ColumnScope. One line helper draws the header, the rows and the
 * footer, so all three use the same weights and column widths. Alignment is chosen per cell: text
 * that parseReportNumber accepts is right-aligned, and anything else starts at the left.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

/**
 * A plain report table for the report screens: a header row, the [rows] (zebra striped, scrolling)
 * and an optional bold [footer]. [weights] sizes the columns; numbers ([parseReportNumber]) align right.
 */
@Composable
fun ColumnScope.ReportTable(headers: List<String>, rows: List<List<String>>, weights: List<Float>, footer: List<String>? = null, emptyText: String = "Tidak ada data") {
    @Composable
    fun line(cells: List<String>, bold: Boolean, modifier: Modifier) {
        // Cells beyond the length of weights get weight 1f, so a short weights list still lays out
        // every cell.
        Row(modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            cells.forEachIndexed { i, v ->
                Text(
                    v, modifier = Modifier.weight(weights.getOrElse(i) { 1f }),
                    style = MaterialTheme.typography.bodySmall, fontWeight = if (bold) FontWeight.Bold else null,
                    textAlign = if (parseReportNumber(v) != null) TextAlign.End else TextAlign.Start
                )
            }
        }
    }
    line(headers, true, Modifier.background(MaterialTheme.colorScheme.primaryContainer))
    // An empty table shows this text between the header and the footer; the empty list and the
    // footer are still drawn.
    if (rows.isEmpty()) {
        Text(emptyText, modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // weight(1f, fill = false) lets the list shrink to its content but never take more than the
    // space left, so the footer stays visible below it.
    LazyColumn(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.Top) {
        // Odd indices get the stripe colour, so the first row is plain.
        itemsIndexed(rows) { i, r -> line(r, false, if (i % 2 == 1) Modifier.background(CommonUiDimens.ZebraStripeColor) else Modifier) }
    }
    // The footer sits outside the LazyColumn, so it does not scroll with the rows.
    if (footer != null) Column { line(footer, true, Modifier.background(MaterialTheme.colorScheme.secondaryContainer)) }
}
