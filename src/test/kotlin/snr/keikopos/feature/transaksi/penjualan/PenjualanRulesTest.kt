/*
 * Checks pure sale rules with no database: PenjualanState totals, discount percent, unit price by
 * customer price type and unit, cart merging, the credit check, void previews, PPN rate and void
 * time limit. Most tests reuse the same two-line cart.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.v_BarangModel
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PenjualanRulesTest {
    private fun line(kode: String, qty: Double, harga: Double, disc: Double = 0.0, bkp: Int = 0) =
        JualDetailModel(kodeBarang = kode, namaBarang = kode, satuan = "PCS", qty = qty, harga = harga,
            SubTotal = qty * harga, SubDiscount = disc, Bkp = bkp, kodeLokasi = "TK")

    private val cart = listOf(line("A", 2.0, 5_000.0, disc = 1_000.0, bkp = 1), line("B", 1.0, 5_000.0))

    @Test
    fun `totals take off item and final discounts, PPN is on the BKP items only, change is paid minus total`() {
        // A is 2 × 5.000 = 10.000 less 1.000 and is BKP; B is 5.000. The grand total is 15.000 −
        // 1.000 − 500 = 13.500. PPN of 11% applies to A's net 9.000 only, which gives 990. That
        // makes 14.490 due, and 20.000 paid leaves 5.510.
        val s = PenjualanState(cartItems = cart, discAkhirInput = "500", ppnRate = 11.0, cashInput = "20.000")
        assertEquals(15_000.0, s.subtotal)
        assertEquals(1_000.0, s.discountTotal)
        assertEquals(13_500.0, s.grandTotal)
        assertEquals(9_000.0, s.dpp)
        assertEquals(990.0, s.ppnAmount)
        assertEquals(14_490.0, s.totalBayar)
        assertEquals(5_510.0, s.kembali)
        // Cash and card add up: 10.000 paid against 14.490 gives −4.490 rather than an error.
        assertEquals(-4_490.0, s.copy(cashInput = "5.000", cardInput = "5.000").kembali)
        assertEquals(0.0, s.copy(ppnRate = 0.0).ppnAmount)
    }

    @Test
    fun `a discount counts in percent of the list value, price cuts included`() {
        // The expected values fit (list − price) × qty + discount, divided by list × qty: 2.000 /
        // 20.000 = 10% and 2.500 / 10.000 = 25%. A zero list value gives 0.
        assertEquals(10.0, discountPercent(10_000.0, 10_000.0, 2.0, 2_000.0))
        assertEquals(25.0, discountPercent(10_000.0, 7_500.0, 1.0, 0.0))
        assertEquals(0.0, discountPercent(0.0, 0.0, 1.0, 500.0))
    }

    @Test
    fun `the price follows the customer's price type and the unit`() {
        val b = v_BarangModel(kode = "B", satuan = "PCS", harga = 1_000.0, hargaGrosir = 900.0, hargaSpecial = 0.0)
        assertEquals(1_000.0, unitPrice(b, null, null))
        // The price type matches regardless of case, and a SPECIAL price of 0 falls back to the
        // normal price.
        assertEquals(900.0, unitPrice(b, null, "Grosir"))
        assertEquals(1_000.0, unitPrice(b, null, "SPECIAL"))
        assertEquals(5_500.0, unitPrice(b, BarangMultiPriceModel(satuan = "PAK", qty = 6.0, hargaGab = 5_500.0), null))
        // A unit with no combined price uses the type's per-piece price times the unit quantity:
        // 900 × 6 = 5.400.
        assertEquals(5_400.0, unitPrice(b, BarangMultiPriceModel(satuan = "PAK", qty = 6.0), "GROSIR"))
    }

    @Test
    fun `the same item adds up on top of the cart, a discounted line stays apart`() {
        val merged = mergeIntoCart(cart, line("B", 2.0, 5_000.0))
        // 2 more of B join B's 1 to make 3 pieces at 15.000, and the line moves to the front.
        assertEquals(listOf("B" to 3.0, "A" to 2.0), merged.map { it.kodeBarang to it.qty })
        assertEquals(15_000.0, merged[0].SubTotal)
        // A already carries a discount, so another A becomes a separate line.
        assertEquals(3, mergeIntoCart(cart, line("A", 1.0, 5_000.0)).size)
    }

    @Test
    fun `credit only for a known customer`() {
        assertNotNull(kreditRefusal("000", 1_000.0))
        assertNotNull(kreditRefusal("", 1_000.0))
        assertNull(kreditRefusal("C1", 1_000.0))
        // "000" and an empty code are refused credit, while C1 is not. With no credit amount, no
        // code is refused.
        assertNull(kreditRefusal("000", 0.0))
    }

    @Test
    fun `a void counts each line at its net value, a whole sale at its own total`() {
        val draft = voidPreviewOf("DRAFT", "PJ-1", cart, "UMUM")
        // Draft lines count at net: 9.000 + 5.000 = 14.000 over two lines. A's net per piece is
        // 9.000 / 2 = 4.500.
        assertEquals(14_000.0, draft.total)
        assertEquals(2, draft.totalItem)
        assertEquals(4_500.0, draft.items[0].hargaJualNetto)
        val sale = JualHeadModel(noTrx = "PJ-1", total = 15_000.0, discItem = 1_000.0, discAkhir = 500.0, ppn = 990.0)
        val void = voidPreviewOf("VOID", "PJ-1", cart.take(1), "UMUM", sale, totalVoided = 200.0)
        // Once the sale is given, the total is its own 15.000 − 1.000 − 500 + 990 = 14.490,
        // whatever lines are passed. Its discount is 1.000 + 500 = 1.500.
        assertEquals(14_490.0, void.total)
        assertEquals(14_490.0, void.totalForDisplay)
        assertEquals(1_500.0, void.transaction?.totalDiscount)
        assertFalse(void.hasLayan)
    }

    @Test
    fun `PPN rate from the settings flag and the void time limit`() {
        // "1" and "true" give 11, another number is taken as the rate, and null and "0" give no
        // PPN.
        assertEquals(11.0, ppnRateOf("1"))
        assertEquals(11.0, ppnRateOf("true"))
        assertEquals(12.0, ppnRateOf("12"))
        assertEquals(0.0, ppnRateOf(null))
        assertEquals(0.0, ppnRateOf("0"))
        val now = LocalDateTime.of(2026, 1, 2, 20, 0)
        // A sale exactly twelve hours before now is past the limit, one second later is not, and a
        // missing time never is.
        assertTrue(isPastVoidTime("2026-01-02 08:00:00", now))
        assertFalse(isPastVoidTime("2026-01-02 08:00:01", now))
        assertFalse(isPastVoidTime(null, now))
    }
}
