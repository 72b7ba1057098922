/*
 * Builds the transaction section: a grid of menu cards filtered by the user's access rights, and a
 * router that opens each choice inline, as a pushed full-screen route, or in a separate sales
 * window. TransaksiSection keeps the chosen sub-screen as a nullable title string. Null shows the
 * grid, and any other value shows the matching inline screen through an animated swap. The titles
 * built in TransaksiMenuGrid are the keys for both `when` blocks, so renaming a card means
 * changing all three places together. The back handler and each inline screen's back callback
 * return to the grid by resetting the state to null.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_hutang
import keikopos.composeapp.generated.resources.ic_money
import keikopos.composeapp.generated.resources.ic_opname
import keikopos.composeapp.generated.resources.ic_piutang
import keikopos.composeapp.generated.resources.ic_purchase
import keikopos.composeapp.generated.resources.ic_report
import keikopos.composeapp.generated.resources.ic_return_purchase
import keikopos.composeapp.generated.resources.ic_return_sales
import keikopos.composeapp.generated.resources.ic_sales
import keikopos.composeapp.generated.resources.ic_transfer
import keikopos.composeapp.generated.resources.ic_wallet
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanWindowLauncher
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night700
import snr.keikopos.theme.night800
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

/**
 * Entry point for the section, and the only public composable here; it needs a Voyager navigator
 * in the composition and a SessionManager whose current access rights decide which cards appear.
 */
@Composable
fun TransaksiSection(sessionManager: SessionManager) {
    // Single source of truth for what the section shows: null means the menu grid, otherwise the
    // card title being shown inline; remember keeps it across recompositions only, so it resets
    // when the section leaves the composition.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // The condition is true only while a sub-screen is open, and the callback brings back the
    // grid; at the grid itself nothing here is done on back.
    BackHandler(currentSubScreen != null) {
        currentSubScreen = null
    }

    // currentOrThrow throws if no Voyager Navigator is provided above this composable, so the
    // section cannot be hosted outside a navigator.
    val navigator = LocalNavigator.currentOrThrow

    // The transition picks direction from the new state: opening a sub-screen slides it up from
    // one full height below while the grid leaves upward, and returning reverses both, e.g. with
    // an 800 px tall box the incoming content starts at y = 800 when opening and at y = -800 when
    // closing.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically { height -> height } + fadeIn()).togetherWith(
                    slideOutVertically { height -> -height } + fadeOut()
                )
            } else {
                (slideInVertically { height -> -height } + fadeIn()).togetherWith(
                    slideOutVertically { height -> height } + fadeOut()
                )
            }
        },
        label = "TransaksiNav"
    ) { target ->
        if (target != null) {
            // Only reached on wide screens, because narrow screens push routes instead; each
            // inline screen gets a lambda that sets the state back to null as its way home.
            when (target) {
                "Jurnal Umum" -> Box(Modifier.fillMaxSize()) { JurnalUmumScreen { currentSubScreen = null } }
                "Proses Jurnal" -> Box(Modifier.fillMaxSize()) { ProsesJurnalScreen { currentSubScreen = null } }
                "By Operasional" -> Box(Modifier.fillMaxSize()) { BiayaOperasionalScreen { currentSubScreen = null } }
                "Transfer" -> Box(Modifier.fillMaxSize()) { TransferStockScreen { currentSubScreen = null } }
                "Stock Opname" -> Box(Modifier.fillMaxSize()) { StockOpnameScreen { currentSubScreen = null } }
                "Hutang" -> Box(Modifier.fillMaxSize()) { PembayaranHutangScreen { currentSubScreen = null } }
                "Piutang" -> Box(Modifier.fillMaxSize()) { PenerimaanPiutangScreen { currentSubScreen = null } }
                "Kas Masuk" -> Box(Modifier.fillMaxSize()) { KasMasukScreen { currentSubScreen = null } }
                "Kas Keluar" -> Box(Modifier.fillMaxSize()) { KasKeluarScreen { currentSubScreen = null } }
                else -> {
                    // Any title without its own branch above lands here and gets the generic
                    // placeholder, still with a working way back to the grid.
                    Box(Modifier.fillMaxSize()) {
                        PlaceholderTransaksiScreen(target) { currentSubScreen = null }
                    }
                }
            }
        } else {
            // The callback receives the tapped card's title, which is compared against the same
            // literal strings as the inline `when` above.
            TransaksiMenuGrid(sessionManager) { selected ->
                val isWide = CommonUiDimens.isWideScreen()
                // Nine destinations have both forms: narrow screens push a full-screen binding
                // onto the navigator, wide screens set the state so the inline screen renders
                // inside this section with the animated transition.
                when (selected) {
                    "Jurnal Umum" -> {
                        if (!isWide) navigator.push(JurnalUmumFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Proses Jurnal" -> {
                        if (!isWide) navigator.push(ProsesJurnalFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "By Operasional" -> {
                        if (!isWide) navigator.push(BiayaOperasionalFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Transfer" -> {
                        if (!isWide) navigator.push(TransferStockFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Stock Opname" -> {
                        if (!isWide) navigator.push(StockOpnameFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Hutang" -> {
                        if (!isWide) navigator.push(PembayaranHutangFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Piutang" -> {
                        if (!isWide) navigator.push(PenerimaanPiutangFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Kas Masuk" -> {
                        if (!isWide) navigator.push(KasMasukFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Kas Keluar" -> {
                        if (!isWide) navigator.push(KasKeluarFullScreenBinding())
                        else currentSubScreen = selected
                    }
                    "Retur Beli" -> {
                        // Purchase returns have no inline version, so they are pushed whatever the
                        // width.
                        navigator.push(ReturBeliFullScreenBinding())
                    }
                    "Retur Jual" -> {
                        // Sales returns are likewise always pushed, never shown inline.
                        navigator.push(ReturJualFullScreenBinding())
                    }
                    "Pembelian" -> {
                        // Purchases are always pushed as a full-screen route.
                        navigator.push(PembelianFullScreenBinding())
                    }
                    "Penjualan" -> {
                        // Sales prefer a separate window where the launcher reports support for
                        // it; elsewhere they fall back to a pushed full-screen route, and in
                        // neither case does the section's own state change.
                        if (PenjualanWindowLauncher.isSupported()) {
                            PenjualanWindowLauncher.openWindow()
                        } else {
                            navigator.push(PenjualanFullScreenBinding())
                        }
                    }
                    else -> currentSubScreen = selected
                }
            }
        }
    }
}

/**
 * Turns the session's access rights into the list of cards the user may see and lays them out in
 * an adaptive grid; taps are handed up unchanged through onNavigate.
 */
@Composable
private fun TransaksiMenuGrid(sessionManager: SessionManager, onNavigate: (String) -> Unit) {
    // When there are no current access rights, every item's access check falls to false below, so
    // the grid is empty.
    val hakAkses = sessionManager.currentHakAkses

    // Keyed on the access rights so the list is rebuilt when the logged-in rights change, and not
    // on every recomposition.
    val menuItems = remember(hakAkses) {
        // List order is card order; each card's title doubles as its route key. Permission keys do
        // not always match titles: "Transfer" checks "Penggunaan", "Stock Opname" checks
        // "Penyesuaian" and "By Operasional" checks "ByOperasional".
        listOf(
            TransaksiMenuItem("Penjualan", "Transaksi penjualan barang ke pelanggan.", Res.drawable.ic_sales, listOf("POS", "Kasir"), primary, hakAkses?.let { hasPermission(it, "Penjualan") } ?: false),
            TransaksiMenuItem("Pembelian", "Penerimaan barang dari supplier.", Res.drawable.ic_purchase, listOf("PO", "Stok"), successSoft, hakAkses?.let { hasPermission(it, "Pembelian") } ?: false),
            TransaksiMenuItem("By Operasional", "Catat pengeluaran rutin operasional.", Res.drawable.ic_money, listOf("Ops"), neonAqua, hakAkses?.let { hasPermission(it, "ByOperasional") } ?: false),
            TransaksiMenuItem("Kas Keluar", "Pencatatan pengeluaran kas.", Res.drawable.ic_wallet, listOf("KK"), errorSoft, hakAkses?.let { hasPermission(it, "KasKeluar") } ?: false),
            TransaksiMenuItem("Kas Masuk", "Pencatatan penerimaan kas.", Res.drawable.ic_wallet, listOf("KM"), successSoft, hakAkses?.let { hasPermission(it, "KasMasuk") } ?: false),
            TransaksiMenuItem("Retur Jual", "Pengembalian barang dari customer.", Res.drawable.ic_return_sales, listOf("RJL"), errorSoft, hakAkses?.let { hasPermission(it, "ReturJual") } ?: false),
            TransaksiMenuItem("Retur Beli", "Pengembalian barang ke supplier.", Res.drawable.ic_return_purchase, listOf("RBL"), night700, hakAkses?.let { hasPermission(it, "ReturBeli") } ?: false),
            TransaksiMenuItem("Piutang", "Monitoring tagihan piutang customer.", Res.drawable.ic_piutang, listOf("A/R"), successSoft, hakAkses?.let { hasPermission(it, "Piutang") } ?: false),
            TransaksiMenuItem("Hutang", "Kelola kewajiban hutang ke supplier.", Res.drawable.ic_hutang, listOf("A/P"), primary, hakAkses?.let { hasPermission(it, "Hutang") } ?: false),
            TransaksiMenuItem("Transfer", "Mutasi stok antar gudang/cabang.", Res.drawable.ic_transfer, listOf("WHS"), night800, hakAkses?.let { hasPermission(it, "Penggunaan") } ?: false),
            TransaksiMenuItem("Stock Opname", "Penyesuaian stok fisik vs sistem.", Res.drawable.ic_opname, listOf("Adj"), neonAqua, hakAkses?.let { hasPermission(it, "Penyesuaian") } ?: false),
            TransaksiMenuItem("Jurnal Umum", "Pencatatan jurnal manual (double-entry).", Res.drawable.ic_report, listOf("Acc", "Jurnal"), neonAqua, hakAkses?.let { hasPermission(it, "JurnalUmum") } ?: false),
            TransaksiMenuItem("Proses Jurnal", "Jalankan auto-jurnal batch processing.", Res.drawable.ic_report, listOf("Acc", "Auto"), violet, hakAkses?.let { hasPermission(it, "ProsesJurnal") } ?: false)
        ).filter { it.hasAccess }
    }

    // Read on each recomposition, so the minimum card width follows the current window size.
    val isWideScreen = CommonUiDimens.isWideScreen()
    // GridCells.Adaptive fits as many columns as the minimum width allows and stretches them to
    // fill the row; ignoring spacing, 1000 dp wide at 240 dp gives four columns of 250 dp, while
    // 400 dp at 160 dp gives two of 200 dp.
    val minWidth = if (isWideScreen) 240.dp else 160.dp

    LazyVerticalGrid(
        columns = GridCells.Adaptive(minWidth),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // Each card is drawn through MenuItemContent with the same onNavigate, so a tap reports
        // that card's title.
        items(menuItems) { item -> MenuItemContent(item, onNavigate) }
    }
}

/**
 * Fallback inline screen for titles without their own screen: a header row with a back button and
 * the title, then a card saying the feature is still being implemented.
 */
@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the button calls onBack, which TransaksiSection wires to reset its state to
            // null.
            IconButton(onBack) { }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            // The title is built into the message, so each unhandled destination names itself.
            Text("Fitur $title sedang dalam proses implementasi.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** One card of the transaction grid, drawn by the grid's item content. */
@Composable
private fun LazyGridItemScope.MenuItemContent(item: TransaksiMenuItem, onNavigate: (String) -> Unit) =
    TransaksiMenuGridItemContent(listOf(item), onNavigate)(this, 0)
