/*
 * Checks the unit-price and PPN helpers against fixed sums; the PPN cases hold only if
 * DEFAULT_PPN_RATE gives 11 percent.
 */
package snr.keikopos.feature.shared

import snr.keikopos.feature.transaksi.penjualan.DEFAULT_PPN_RATE
import kotlin.test.Test
import kotlin.test.assertEquals

/** The price and PPN calculators' sums. */
class CalculatorTest {
    @Test
    fun `price calculator gives the unit price after discount`() {
        // 120000 / 24 = 5000; a 10 percent discount gives 4500; a quantity of zero gives 0 rather
        // than a division result.
        assertEquals(5000.0, hitungHargaSatuan(120000.0, 24.0))
        assertEquals(4500.0, hitungHargaSatuan(120000.0, 24.0, 10.0))
        assertEquals(0.0, hitungHargaSatuan(120000.0, 0.0))
    }

    @Test
    fun `PPN calculator adds or takes out the PPN`() {
        assertEquals(1100.0, hitungPPN(10000.0, DEFAULT_PPN_RATE), 1e-9)
        // With termasukPPN the PPN is taken out of a gross price: 11100 − 11100 / 1.11 = 1100.
        assertEquals(1100.0, hitungPPN(11100.0, DEFAULT_PPN_RATE, termasukPPN = true), 1e-9)
        // Unit price with PPN: (10000 + 1100) / 2 = 5550; halving the gross 11100 gives the same.
        assertEquals(5550.0, hitungHargaSatuanPPN(10000.0, 2.0, DEFAULT_PPN_RATE), 1e-9)
        assertEquals(5550.0, hitungHargaSatuanPPN(11100.0, 2.0, DEFAULT_PPN_RATE, termasukPPN = true), 1e-9)
    }
}
