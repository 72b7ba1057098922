/*
 * Checks that a right is granted only when the rights string is a JSON array holding that key.
 * Both the function form and the extension form are tested.
 */
package snr.keikopos.db.entities

import snr.keikopos.models.HakAksesModel
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HasPermissionTest {
    private fun hak(akses: String) = HakAksesModel("01", "Kasir", akses)

    @Test
    fun `a key is permitted only when the rights list holds it`() {
        val kasir = hak("""["Penjualan","LPenjualan"]""")

        assertTrue(hasPermission(kasir, "Penjualan"))
        assertTrue(kasir.hasPermission("LPenjualan"))
        assertFalse(hasPermission(kasir, "Pembelian"))
        assertFalse(kasir.hasPermission("Pembelian"))
    }

    @Test
    fun `empty or unreadable rights permit nothing`() {
        assertFalse(hasPermission(hak(""), "Penjualan"))
        assertFalse(hasPermission(hak("[]"), "Penjualan"))
        // A bare key, or a JSON object that names the key, is not an array, so it grants nothing.
        assertFalse(hasPermission(hak("Penjualan"), "Penjualan"))
        assertFalse(hak("{\"Penjualan\":true}").hasPermission("Penjualan"))
    }
}
