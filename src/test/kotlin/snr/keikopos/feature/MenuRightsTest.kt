/*
 * Checks that the navigation items and home shortcuts a user sees follow the rights loaded at
 * login. A shared SignedInTenant supplies the seeded admin and cashier, and rightsOf logs one of
 * them in through LoginUseCase, then reads the rights the session holds afterwards.
 */
package snr.keikopos.feature

import kotlinx.coroutines.runBlocking
import snr.keikopos.feature.NavigationItem.Home
import snr.keikopos.feature.NavigationItem.Laporan
import snr.keikopos.feature.NavigationItem.MasterData
import snr.keikopos.feature.NavigationItem.Tools
import snr.keikopos.feature.NavigationItem.Transaksi
import snr.keikopos.feature.sections.homeShortcutsFor
import kotlin.test.Test
import kotlin.test.assertEquals

/** The menu (and the home shortcuts) a signed-in user sees follow their access rights. */
class MenuRightsTest {
    private val tenant = SignedInTenant()

    /**
     * getOrThrow makes a failed login throw, so a wrong seeded password fails the test instead of
     * showing up as missing rights.
     */
    private fun rightsOf(user: String, password: String) = runBlocking {
        LoginUseCase(tenant.switcher.authRepository, tenant.session).execute(user, password).getOrThrow()
        tenant.session.currentHakAkses
    }

    @Test
    fun `the menu shows only the sections the user's rights allow`() {
        assertEquals(listOf(Home, Transaksi, Tools, Laporan), MainScreen.visibleNavigationItems(rightsOf("kasir", "rahasia")))
        assertEquals(listOf(Home, MasterData, Transaksi, Tools, Laporan), MainScreen.visibleNavigationItems(rightsOf("admin", "admin")))
        // With no rights at all, only Home and Tools remain.
        assertEquals(listOf(Home, Tools), MainScreen.visibleNavigationItems(null))

        assertEquals(listOf("Penjualan", "Laporan", "Tools"), homeShortcutsFor(rightsOf("kasir", "rahasia")).map { it.title })
    }
}
