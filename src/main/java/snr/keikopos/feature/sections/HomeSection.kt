/*
 * Builds the home page from the session: a greeting card, notices derived from SessionManager
 * flags, and shortcut cards filtered by the user's permissions. homeShortcutsFor keeps each entry
 * whose permission is blank or granted by hasPermission, and homeNotifications turns low stock, a
 * plan end date and STAND_ALONE mode into rows. HomeSection remembers both lists and lays them out
 * in a grid whose column count depends on screen width. The greeting and the notices span the full
 * row, while shortcuts take one cell each. Clicking a shortcut hands its NavigationItem to
 * onNavigate; the screen itself does no navigation.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.global.getCurrentDateTimeString
import snr.keikopos.models.HakAksesModel
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/** The shortcuts of the home page; a blank permission is open to everyone. */
private val homeShortcuts = listOf(
    ShortcutData("Penjualan", "Kasir dan transaksi penjualan", Icons.Default.PointOfSale, primary, "Penjualan", NavigationItem.Transaksi),
    ShortcutData("Data Barang", "Barang, jenis, harga dan stok", Icons.Default.Inventory, successSoft, "Barang", NavigationItem.MasterData),
    ShortcutData("Laporan", "Laporan penjualan dan lainnya", Icons.Default.Assessment, violet, "LPenjualan", NavigationItem.Laporan),
    ShortcutData("Dashboard", "Ringkasan penjualan hari ini", Icons.Default.Event, neonAqua, "Dashboard", NavigationItem.Dashboard),
    ShortcutData("Tools", "Sinkronisasi dan pengaturan", Icons.Default.Build, errorSoft, "", NavigationItem.Tools),
)

/** The shortcuts that [hakAkses] allows. */
internal fun homeShortcutsFor(hakAkses: HakAksesModel?): List<ShortcutData> =
    homeShortcuts.filter { it.permission.isEmpty() || (hakAkses != null && hasPermission(hakAkses, it.permission)) }

/** What the home page points out about this session: low stock, the plan's end, offline mode. */
internal fun homeNotifications(sessionManager: SessionManager): List<NotificationItem> = buildList {
    // One flag raises one notice, whose text covers both low stock and bills that are due.
    if (sessionManager.smallStok) {
        add(NotificationItem("Stok Menipis", "Ada barang di bawah stok minimum atau tagihan jatuh tempo.", "warning", Icons.Default.Warning))
    }
    val expired = sessionManager.muExpired
    // A null or blank muExpired adds no plan notice. A blank muType shows as "-".
    if (!expired.isNullOrBlank()) {
        val type = sessionManager.muType?.takeIf { it.isNotBlank() } ?: "-"
        add(NotificationItem("Masa Aktif Paket", "Paket $type aktif sampai ${formatDateStringRegional(expired)}.", "info", Icons.Default.Event))
    }
    // An exact, case-sensitive match; any other mode adds nothing.
    if (sessionManager.operationMode == "STAND_ALONE") {
        add(NotificationItem("Mode STAND_ALONE", "Data hanya tersimpan di perangkat ini.", "info", Icons.Default.CloudOff))
    }
}

/** Beranda: a greeting, the session's notifications and shortcuts to the sections. */
@Composable
fun HomeSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    val hakAkses = sessionManager.currentHakAkses
    // Rebuilt only when hakAkses changes by equality; a null hakAkses leaves only the Tools entry,
    // the one with a blank permission.
    val shortcuts = remember(hakAkses) { homeShortcutsFor(hakAkses) }
    // Only smallStok and muExpired are keys. muType and operationMode are read inside but do not
    // by themselves rebuild the remembered list.
    val notifications = remember(sessionManager.smallStok, sessionManager.muExpired) { homeNotifications(sessionManager) }
    // Three columns on wide screens and one otherwise; on one column every item takes the full
    // width anyway.
    val columns = if (CommonUiDimens.isWideScreen()) 3 else 1

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        // maxLineSpan makes the greeting fill the row whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                    // A null or blank userName falls back to Pengguna.
                    Text(
                        "Selamat datang, ${sessionManager.userName?.takeIf { it.isNotBlank() } ?: "Pengguna"}",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank store name is dropped, so the line shows only the date and time,
                    // without a leading bullet.
                    Text(
                        listOf(sessionManager.storeName, getCurrentDateTimeString()).filter { it.isNotBlank() }.joinToString(" • "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Notices span the full row, while shortcuts take one cell each, filling three per row on
        // wide screens.
        items(notifications, span = { GridItemSpan(maxLineSpan) }) { NotificationRow(it) }
        items(shortcuts) { shortcut -> ShortcutCard(shortcut) { onNavigate(shortcut.navItem) } }
    }
}

/**
 * The "warning" style uses the error colour and any other style the primary colour, for both the
 * icon and the 10% tinted background.
 */
@Composable
private fun NotificationRow(item: NotificationItem) {
    val color = if (item.style == "warning") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // Clipping comes before background, so the tint fills the rounded shape rather than a square.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CommonUiDimens.cornerSm))
            .background(color.copy(alpha = 0.1f))
            .padding(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, contentDescription = null, tint = color)
        Column(modifier = Modifier.padding(start = CommonUiDimens.spacingSm)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(item.message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One tappable card per shortcut: a tinted icon tile, then the title and description.
 */
@Composable
private fun ShortcutCard(shortcut: ShortcutData, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(CommonUiDimens.cornerMd),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier.padding(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 44dp tile tinted at 15% of the shortcut's colour, so every card lines up
            // whatever its icon.
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(CommonUiDimens.cornerSm)).background(shortcut.color.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // The title is given as the icon's description; NotificationRow passes none.
                Icon(shortcut.icon, contentDescription = shortcut.title, tint = shortcut.color)
            }
            Column(modifier = Modifier.padding(start = CommonUiDimens.spacingSm)) {
                // Titles stay on one line and descriptions are cut at two lines with an ellipsis,
                // which keeps cards in a row close in height.
                Text(shortcut.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    shortcut.desc,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
