package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_branch
import keikopos.composeapp.generated.resources.ic_credit_card
import keikopos.composeapp.generated.resources.ic_customer
import keikopos.composeapp.generated.resources.ic_guard
import keikopos.composeapp.generated.resources.ic_jenis
import keikopos.composeapp.generated.resources.ic_money
import keikopos.composeapp.generated.resources.ic_product
import keikopos.composeapp.generated.resources.ic_shop
import keikopos.composeapp.generated.resources.ic_supplier
import keikopos.composeapp.generated.resources.ic_user
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.coa.CoAFullScreenBinding
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountFullScreenBinding
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.master.BiayaFullScreenBinding
import snr.keikopos.feature.master.BiayaScreen
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.feature.master.EDCFullScreenBinding
import snr.keikopos.feature.master.EDCScreen
import snr.keikopos.feature.master.HakAksesFullScreenBinding
import snr.keikopos.feature.master.HakAksesScreen
import snr.keikopos.feature.master.JenisFullScreenBinding
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.master.LokasiFullScreenBinding
import snr.keikopos.feature.master.LokasiScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.PerusahaanScreen
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.feature.master.UserFullScreenBinding
import snr.keikopos.feature.master.UserScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night700
import snr.keikopos.theme.night800
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

@Composable
fun MasterDataSection(
    sessionManager: SessionManager
) {
    // Null means the menu grid is shown. Any other value is a title that must match a branch of
    // the `when` below exactly.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Back is intercepted only while a sub-screen is shown inline. On the grid it is left to outer
    // handling.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    // This is read once at this level so the `onNavigate` lambda can push full-screen bindings
    // onto the enclosing Voyager stack.
    val navigator = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow

    // Opening a sub-screen slides it up from the bottom while the grid leaves through the top.
    // Returning to the grid (target null) plays the reverse.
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
        label = "MasterDataNav"
    ) { targetScreen ->
        if (targetScreen != null) {
            // A title with no matching branch renders nothing inside the animated area.
            when (targetScreen) {
                "Barang" -> BarangScreen(onBack = { currentSubScreen = null })
                "Jenis" -> JenisScreen(onBack = { currentSubScreen = null })
                "Customer" -> CustomerScreen(onBack = { currentSubScreen = null })
                "Supplier" -> SupplierScreen(onBack = { currentSubScreen = null })
                "User" -> UserScreen(onBack = { currentSubScreen = null })
                "Hak Akses" -> HakAksesScreen(onBack = { currentSubScreen = null })
                "EDC" -> EDCScreen(onBack = { currentSubScreen = null })
                "Biaya" -> BiayaScreen(onBack = { currentSubScreen = null })
                "Perusahaan" -> {
                    val navigator = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
                    PerusahaanScreen(onBack = { currentSubScreen = null })
                }
                "Lokasi" -> LokasiScreen(onBack = { currentSubScreen = null })
                "CoA" -> CoAScreen(onBack = { currentSubScreen = null })
                "Connected Account" -> ConnectedAccountScreen(onBack = { currentSubScreen = null })
            }
        } else {
            // The grid only lists items the current access rights allow, so `onNavigate` receives
            // only those titles.
            MasterMenuGrid(
                sessionManager = sessionManager,
                onNavigate = { screenName ->
                    // Narrow screens open the sub-screen full screen; wide screens show it inline.
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The width check runs at the moment of the tap, not at composition. A
                        // title without a full-screen binding falls through to `else` and opens
                        // inline instead.
                        when(screenName) {
                            "Barang" -> navigator.push(BarangFullScreenBinding())
                            "Jenis" -> navigator.push(JenisFullScreenBinding())
                            "Customer" -> navigator.push(CustomerFullScreenBinding())
                            "Supplier" -> navigator.push(SupplierFullScreenBinding())
                            "User" -> navigator.push(UserFullScreenBinding())
                            "Hak Akses" -> navigator.push(HakAksesFullScreenBinding())
                            "EDC" -> navigator.push(EDCFullScreenBinding())
                            "Biaya" -> navigator.push(BiayaFullScreenBinding())
                            "Perusahaan" -> navigator.push(PerusahaanFullScreenBinding())
                            "Lokasi" -> navigator.push(LokasiFullScreenBinding())
                            "CoA" -> navigator.push(CoAFullScreenBinding())
                            "Connected Account" -> navigator.push(ConnectedAccountFullScreenBinding())
                            else -> currentSubScreen = screenName
                        }
                    } else {
                        // On wide screens every title opens inline, so it must also have a branch
                        // in the `when` above.
                        currentSubScreen = screenName
                    }
                }
            )
        }
    }
}

@Composable
private fun MasterMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit
) {
    // A null value makes every `hasAccess` false, which leaves the grid empty.
    val hakAkses = sessionManager.currentHakAkses
    // The list is keyed on `hakAkses`, so it is rebuilt and refiltered only when that value
    // changes.
    val menuItems = remember(hakAkses) {
        // Titles drive navigation, while the string passed to `hasPermission` is a separate key.
        // For example, "User" is checked as "Users" and "Hak Akses" as "Akses". Changing either
        // side affects only that side.
        listOf(
            MasterMenuItem("Barang", "Kelola data produk/barang.", Res.drawable.ic_product, listOf("Inv", "Stok"), primary, hakAkses?.let { hasPermission(it, "Barang") } == true),
            MasterMenuItem("Jenis", "Kategori kelompok barang.", Res.drawable.ic_jenis, listOf("Kat"), successSoft, hakAkses?.let { hasPermission(it, "Jenis") } == true),
            MasterMenuItem("Customer", "Manajemen data pelanggan.", Res.drawable.ic_customer, listOf("Mbr"), neonAqua, hakAkses?.let { hasPermission(it, "Customer") } == true),
            MasterMenuItem("Supplier", "Manajemen data pemasok.", Res.drawable.ic_supplier, listOf("Log"), violet, hakAkses?.let { hasPermission(it, "Supplier") } == true),
            MasterMenuItem("User", "Pengaturan akun pengguna.", Res.drawable.ic_user, listOf("Acc"), errorSoft, hakAkses?.let { hasPermission(it, "Users") } == true),
            MasterMenuItem("Hak Akses", "Atur peran pengguna.", Res.drawable.ic_guard, listOf("Sec"), night700, hakAkses?.let { hasPermission(it, "Akses") } == true),
            MasterMenuItem("EDC", "Kelola mesin EDC.", Res.drawable.ic_credit_card, listOf("Pay", "Non-Tunai"), primary, hakAkses?.let { hasPermission(it, "EDC") } == true),
            MasterMenuItem("Biaya", "Pengaturan biaya tambahan.", Res.drawable.ic_money, listOf("Ops"), successSoft, hakAkses?.let { hasPermission(it, "Biaya") } == true),
            MasterMenuItem("Perusahaan", "Profil identitas.", Res.drawable.ic_shop, listOf("Id"), night800, hakAkses?.let { hasPermission(it, "Perusahaan") } == true),
            MasterMenuItem("Lokasi", "Cabang outlet.", Res.drawable.ic_branch, listOf("Out"), errorSoft, hakAkses?.let { hasPermission(it, "Lokasi") } == true),
            MasterMenuItem("CoA", "Daftar Akun", Res.drawable.ic_money, listOf("Acc", "Akun"), neonAqua, hakAkses?.let { hasPermission(it, "CoA") } == true),
            MasterMenuItem("Connected Account", "Akun Default Transaksi", Res.drawable.ic_money, listOf("Acc", "Link"), violet, hakAkses?.let { hasPermission(it, "ConnectedAccount") } == true)
        ).filter { it.hasAccess }
    }

    // Adaptive columns fit as many cells as the minimum width allows. For example, on an
    // 800dp-wide area with a 240dp minimum, three columns fit before spacing is taken into
    // account.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // Items keep the declaration order above, minus the filtered-out entries.
        items(menuItems) { item ->
            MasterMenuGridItem(item, onNavigate)
        }
    }
}

/** One card of the master-data grid, drawn by the grid's item content. */
@Composable
private fun LazyGridItemScope.MasterMenuGridItem(item: MasterMenuItem, onNavigate: (String) -> Unit) =
    MasterMenuGridItemContent(listOf(item), onNavigate).content(this, 0)
