/*
 * Defines the fixed set of navigation destinations, each pairing a display title with a drawable
 * from the generated Compose resources.
 */
package snr.keikopos.feature

import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_dashboard
import keikopos.composeapp.generated.resources.ic_folder
import keikopos.composeapp.generated.resources.ic_home
import keikopos.composeapp.generated.resources.ic_love
import keikopos.composeapp.generated.resources.ic_mail
import keikopos.composeapp.generated.resources.ic_setup
import org.jetbrains.compose.resources.DrawableResource

/**
 * Declaration order sets ordinal and `values()` order, with Home first and Laporan last, so
 * reordering entries changes both.
 */
enum class NavigationItem(val title: String, val icon: DrawableResource) {
    Home(
        title = "Beranda",
        icon = Res.drawable.ic_home,
    ),
    Dashboard(
        title = "Dashboard",
        icon = Res.drawable.ic_dashboard,
    ),
    MasterData(
        title = "Data",
        icon = Res.drawable.ic_folder,
    ),
    /**
     * Icons are picked per entry, not derived from the title: Transaksi uses `ic_love` and Laporan
     * uses `ic_mail`.
     */
    Transaksi(
        title = "Transaksi",
        icon = Res.drawable.ic_love,
    ),
    Tools(
        title = "Tools",
        icon = Res.drawable.ic_setup,
    ),
    Laporan(
        title = "Laporan",
        icon = Res.drawable.ic_mail,
    )
}
