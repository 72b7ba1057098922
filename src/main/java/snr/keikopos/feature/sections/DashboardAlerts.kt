/*
 * Builds two dashboard cards from caller-supplied lists, one for low-stock items and one for
 * recent transactions, and renders the items in the order given. Each card is a
 * CommonExpandableCard with a "<n> data" count badge in its header. Each card reads its open or
 * closed state from AppSettingService when first composed and writes every toggle back under its
 * own key ("dashboard_stok_expanded" or "dashboard_transaksi_expanded"), so the two cards persist
 * independently. The isWide parameter is accepted but not read in the code shown.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

@Composable
fun DashboardLowStockList(items: List<StockAlertItem>) {
    // Remembered so that one service instance survives recompositions; because of this, the
    // remember(appSettings) key below never changes and the handler lambda stays the same object.
    val appSettings = remember { AppSettingService() }
    // Expanded state is restored from and saved to app settings
    var expanded by remember { mutableStateOf(appSettings.getBooleanItem("dashboard_stok_expanded", true)) }
    // Updates the local state first so the card redraws at once, then stores the new value so
    // later compositions start from it.
    val handleExpandedChange = remember(appSettings) { { value: Boolean -> expanded = value; appSettings.setBooleanItem("dashboard_stok_expanded", value) } }
    CommonExpandableCard(
        title = "Stok Menipis",
        modifier = Modifier.fillMaxWidth(),
        expanded = expanded,
        onExpandedChange = handleExpandedChange,
        actions = { BadgeBox("${items.size} data", MaterialTheme.colorScheme.secondary) }
    ) {
        // Only the stock card wraps its content in a padded Column; the transactions card places
        // its Spacer and list directly in the card content.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(CommonUiDimens.spacingMd)
        ) {
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), horizontalAlignment = Alignment.Start) {
                // An empty list draws no rows, leaving only the spacer above, while the header
                // badge reads "0 data".
                items.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This is the only weighted child, so the name takes whatever width
                        // remains after the location text, the fixed spacer and the badge are
                        // measured.
                        Text(item.name, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(2f))
                        // The location is shown at 0.8 times the theme's labelMedium size, so a
                        // 12sp label becomes 9.6sp.
                        Text(item.location, style = MaterialTheme.typography.labelMedium.copy(fontSize = (MaterialTheme.typography.labelMedium.fontSize * 0.8f)), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(CommonUiDimens.spacingMd))
                        BadgeBox("Stok ${formatNumber(item.stock)}", errorSoft)
                    }
                }
            }
        }
    }
}

@Composable
fun DashboardRecentTransactions(items: List<RecentTransactionItem>, isWide: Boolean) {
    val appSettings = remember { AppSettingService() }
    // Expanded state is restored from and saved to app settings
    var expanded by remember { mutableStateOf(appSettings.getBooleanItem("dashboard_transaksi_expanded", true)) }
    val handleExpandedChange = remember(appSettings) { { value: Boolean -> expanded = value; appSettings.setBooleanItem("dashboard_transaksi_expanded", value) } }
    CommonExpandableCard(
        title = "Transaksi Terbaru",
        modifier = Modifier.fillMaxWidth(),
        expanded = expanded,
        onExpandedChange = handleExpandedChange,
        actions = { BadgeBox("${items.size} data", MaterialTheme.colorScheme.secondary) }
    ) {
        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), horizontalAlignment = Alignment.Start) {
            items.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A 1.5 to 1 weight ratio gives the number and customer column 60% of the row
                    // and the amount and status column 40%.
                    Column(modifier = Modifier.weight(1.5f)) {
                        Text(item.noTrx, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                        Text(item.customer, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                        Text(formatCurrency(item.total), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                        // Only a status exactly equal to "Lunas" gets successSoft; any other text,
                        // including a different letter case, gets errorSoft.
                        BadgeBox(item.status, if (item.status == "Lunas") successSoft else errorSoft, Color.White)
                    }
                }
                // Calling last() cannot throw here, because forEach runs this body only when the
                // list has at least one item.
                if (item != items.last()) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                }
            }
        }
    }
}
