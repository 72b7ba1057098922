/*
 * Builds the Tools page as a grid of menu cards: a manual full sync, the settings screen and a
 * data-import dialog, with cards the user lacks access to filtered out. The sync card launches a
 * coroutine that calls syncNowMessage. That function refuses in STAND_ALONE mode, and otherwise
 * runs SyncRepository.syncAll through the background sync service's runExclusive and turns the
 * result into text. The page's own states tie this together: isSyncing blocks a second launch and
 * drives the sync card's progress bar, and message is shown as a full-width card below the cards.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_list
import keikopos.composeapp.generated.resources.ic_setup
import keikopos.composeapp.generated.resources.ic_transfer
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.MenuCard
import snr.keikopos.import_data.SalesoftImportDialog
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/**
 * The single step syncNowMessage hands to runExclusive; what syncAll throws or returns reaches the
 * page only through that call's result.
 */
private suspend fun SyncAllNow(syncRepository: SyncRepository) {
    syncRepository.syncAll()
}

/** Runs a full sync now, under the sync lock, and tells how it went, in the words the Tools page shows. */
internal suspend fun syncNowMessage(sessionManager: SessionManager, syncRepository: SyncRepository): String {
    // A STAND_ALONE terminal has no server, so the function returns before taking the sync lock;
    // the compare is exact, so any other spelling of the mode goes on to a sync.
    if (sessionManager.operationMode == "STAND_ALONE") {
        return "Mode STAND_ALONE tidak terhubung ke server. Ubah mode koneksi di Pengaturan."
    }
    // A null result counts as success; anything else has its message put into the text, e.g. an
    // error with message "timeout" gives "Sinkronisasi gagal: timeout".
    val error = BackgroundSyncManager.syncService.runExclusive("Full sync") { SyncAllNow(syncRepository) }
    return if (error == null) "Sinkronisasi selesai." else "Sinkronisasi gagal: ${error.message}"
}

/** Tools: the data utilities the user can run from the menu. */
@Composable
fun ToolsSection(sessionManager: SessionManager) {
    // The scope belongs to the composition, so a sync launched here is cancelled when the page
    // leaves it.
    val scope = rememberCoroutineScope()
    // Checked in onClick so repeated taps start only one sync, and copied into the sync card's
    // isLoading for its progress bar.
    var isSyncing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var showSalesoftImport by remember { mutableStateOf(false) }
    val navigator = LocalNavigator.currentOrThrow
    // Null when there is no current access level; the import card then stays hidden.
    val hakAkses = sessionManager.currentHakAkses

    // The list is rebuilt on every recomposition so isLoading and the mode badge follow the
    // current state; sync and settings pass hasAccess = true and only the import card depends on
    // the "Barang" permission.
    val items = listOf(
        ToolsMenuItem(
            title = "Sinkronisasi Sekarang",
            description = "Kirim data yang belum terkirim lalu ambil perubahan dari server.",
            icon = Res.drawable.ic_transfer,
            badges = listOf(sessionManager.operationMode),
            color = primary,
            hasAccess = true,
            isLoading = isSyncing,
            onClick = {
                if (!isSyncing) scope.launch {
                    // The old message is cleared before the sync starts, so a stale result is not
                    // shown while it runs; isSyncing drops only after the new message is set.
                    isSyncing = true
                    message = null
                    // Suspends until the whole sync has finished, then the page shows the returned
                    // text.
                    message = syncNowMessage(sessionManager, RepositoryHelper.syncRepository)
                    isSyncing = false
                }
            },
        ),
        ToolsMenuItem(
            title = "Pengaturan",
            description = "Mode koneksi dan server, terminal, lokasi, printer, kasir dan PPOB.",
            icon = Res.drawable.ic_setup,
            badges = emptyList(),
            color = violet,
            hasAccess = true,
            onClick = { navigator.push(SettingScreen()) },
        ),
        ToolsMenuItem(
            title = "Import Data Salesoft",
            description = "Ambil jenis, lokasi, barang, harga, customer, supplier dan stok dari database Salesoft.",
            icon = Res.drawable.ic_list,
            badges = listOf("SQL Server"),
            color = successSoft,
            hasAccess = hakAkses != null && hasPermission(hakAkses, "Barang"),
            onClick = { showSalesoftImport = true },
        ),
    ).filter { it.hasAccess }

    // Composed outside the grid; the dialog closes by clearing the flag through onDismiss.
    if (showSalesoftImport) SalesoftImportDialog(onDismiss = { showSalesoftImport = false })

    // Three columns on a wide screen, one otherwise.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (CommonUiDimens.isWideScreen()) 3 else 1),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        items(items) { item ->
            Column {
                MenuCard(
                    title = item.title,
                    description = item.description,
                    icon = item.icon,
                    badges = item.badges,
                    color = item.color,
                    onClick = item.onClick,
                )
                // Only the item whose isLoading is set, in practice the sync card while syncing,
                // gets a bar under its card.
                if (item.isLoading) LinearProgressIndicator(modifier = Modifier.padding(top = CommonUiDimens.spacingXXs))
            }
        }
        // The message item spans maxLineSpan, so in the three-column layout it takes its own full
        // row after the cards.
        message?.let { text ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                CommonSurfaceCard {
                    Text(text, modifier = Modifier.padding(CommonUiDimens.spacingMd), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
