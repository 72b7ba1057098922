/*
 * Draws two dashboard cards from lists of chart items: a vertical bar chart and a list of labelled
 * horizontal progress bars. Both functions keep no state of their own and draw items in the order
 * the caller gives them. Bar sizes come straight from each item's barHeight and barWidth
 * fractions, not from its value.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.successSoft

@Composable
fun DashboardWeeklyChart(items: List<ChartItem>) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            Text("Grafik Penjualan Harian 1 Minggu Terakhir", style = MaterialTheme.typography.titleMedium)
            Text(
                "Tren penjualan 7 hari terakhir.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(CommonUiDimens.spacingLg))
            
            // The row has a fixed 150 dp height and aligns children to the bottom. Each column is
            // only as tall as its bar plus label, so the labels line up along the bottom edge and
            // the bars rise from a shared baseline, whatever their heights.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.Bottom
            ) {
                // Each item gets weight 1, so the row width, after the spacing, is split evenly
                // among all items. The bar's height fraction applies to the 150 dp row. For
                // example, a barHeight of 0.9 becomes 0.6, about 90 dp, which leaves room for the
                // spacer and label.
                items.forEach { item ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Scaled down so the bar leaves room for the label below it
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(0.6f)
                                .fillMaxHeight(item.barHeight / 1.5f)
                                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                                .background(MaterialTheme.colorScheme.primary)
                        )
                        Spacer(Modifier.height(4.dp))
                        // The label is shrunk to 80 percent of the labelMedium font size so it
                        // fits the narrow equal-width columns.
                        Text(
                            item.label, 
                            style = MaterialTheme.typography.labelMedium.copy(fontSize = MaterialTheme.typography.labelMedium.fontSize * 0.8f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun DashboardTopProducts(items: List<ChartItem>) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            Text("Top 5 Barang Terlaris", style = MaterialTheme.typography.titleMedium)
            Text(
                "Berdasarkan quantity penjualan.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                items.forEach { item ->
                    Column {
                        // SpaceBetween keeps the label at the left edge and the formatted value at
                        // the right edge of the same line.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                item.label,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                formatNumber(item.value),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // Progress is read through a lambda from item.barWidth, taken as a
                        // fraction of the full track width. It is set apart from the number
                        // printed above it, so the bar and the text only agree if the caller
                        // derived them together.
                        LinearProgressIndicator(
                            progress = { item.barWidth },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            color = successSoft,
                            trackColor = MaterialTheme.colorScheme.surfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
