/*
 * Tests receipt layout and text building for the POS, medium and wartel formats, plus printing
 * with no printer or an unknown one. A 12-item sale of 2 × 12,500 per line totals 300,000. That is
 * 299,000 after the 1,000 discount, leaving 101,000 change from 400,000. Widths come from the
 * session printer width or the settings. Line checks run on the text with all EscPos codes
 * stripped, so only printable characters are measured.
 */
package snr.keikopos.hardware

import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.ReceiptItem
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ReceiptServiceTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because the TempDir field is set only after construction.
     */
    private val session by lazy { SessionManager(dir) }
    private val settings by lazy { AppSettingService(dir) }
    private val service by lazy { ReceiptService(session, settings, PrinterManager()) }

    private val sale = ReceiptData(
        noTrx = "PJ-0001", title = "Penjualan", kasir = "ani", storeName = "Toko Maju Jaya",
        storeAddress = "Jl. Merdeka 10, Bandung", storePhone = "022-123", tanggal = "2025-01-02 10:00",
        items = (1..12).map { ReceiptItem(it, "B$it", "Barang nomor $it dengan nama yang cukup panjang", 2.0, "PCS", 12_500.0, 25_000.0) },
        diskon = 1_000.0, bayar = 400_000.0
    )

    /** The printable lines: the text without its ESC/POS codes. */
    private fun lines(text: String): List<String> {
        // Reads every String constant of EscPos by reflection and keeps the newline so lines can
        // still be split. Longer codes are removed first, so a code that contains a shorter one is
        // taken out whole.
        val codes = EscPos::class.java.declaredFields.filter { it.type == String::class.java }
            .map { it.isAccessible = true; it.get(null) as String }.filter { it != "\n" }.sortedByDescending { it.length }
        return codes.fold(text) { t, c -> t.replace(c, "") }.lines()
    }

    /**
     * layoutFor sees the data with the format under test copied in.
     */
    private fun layout(format: ReceiptFormat, data: ReceiptData = sale) = service.layoutFor(data.copy(format = format))

    @Test
    fun `every format keeps to its width and shows the items, total, payment and change`() {
        session.printerWidth = "80"
        settings.wartelCpl = 40
        val widths = mapOf(ReceiptFormat.POS to 48, ReceiptFormat.MEDIUM to 84, ReceiptFormat.WARTEL to 40)
        for ((format, width) in widths) {
            val l = layout(format)
            // An 80 printer gives 48 characters for POS; medium is 84, and wartel follows the
            // wartelCpl setting.
            assertEquals(width, l.cpl, "$format")
            val text = lines(buildReceiptText(sale.copy(format = format), l))
            assertTrue(text.all { it.length <= width }, "$format: ${text.filter { it.length > width }}")
            // At least one line must reach the full width, so a layout narrower than its width
            // also fails.
            assertTrue(text.any { it.length == width }, "$format fills its width")
            // Takes the last word of the one line that starts with the label and a space.
            fun amountOf(label: String) = text.single { it.startsWith("$label ") }.substringAfterLast(' ')
            assertEquals("300.000", amountOf("Total"), "$format")
            assertEquals("299.000", amountOf("Grand"), "$format")
            assertEquals("400.000", amountOf("Bayar"), "$format")
            assertEquals("101.000", amountOf("Kembali"), "$format")
            assertTrue(text.any { "Toko Maju Jaya" in it } && text.any { "PJ-0001" in it })
            assertEquals(12, text.count { "25.000" in it }, "$format lists every item")
        }
        session.printerWidth = "58"
        // A 58 printer narrows POS to 32 characters.
        assertEquals(32, layout(ReceiptFormat.POS).cpl)
        assertTrue(lines(buildReceiptText(sale, layout(ReceiptFormat.POS))).all { it.length <= 32 })
    }

    @Test
    fun `table formats repeat the header per page of items and end each page with the set line feeds`() {
        settings.mediumIpp = 5
        settings.mediumLf = 3
        val l = layout(ReceiptFormat.MEDIUM)
        val text = buildReceiptText(sale.copy(format = ReceiptFormat.MEDIUM), l)
        // 5 items per page over 12 items makes 3 pages, each carrying its page number.
        assertEquals(listOf("Hal. 1/3", "Hal. 2/3", "Hal. 3/3"), Regex("Hal\\. \\d/\\d").findAll(text).map { it.value }.toList())
        // Four newlines in a row are a line end plus the 3 set line feeds, found once per page.
        assertEquals(3, Regex("\n\n\n\n").findAll(text).count())
        // Names are cut to the medium name length.
        assertTrue(lines(text).any { it.contains("Barang nomor 1 dengan nama yan") && !it.contains("yang") })
    }

    @Test
    fun `a receipt without prices shows quantities and no money lines`() {
        val transfer = ReceiptData(noTrx = "TS-1", title = "Transfer TK → GD", items = listOf(ReceiptItem(1, "B1", "Gula", 3.0, "KG", 0.0, 0.0)))
        for (format in ReceiptFormat.entries) {
            val text = lines(buildReceiptText(transfer.copy(format = format), layout(format, transfer)))
            // Quantity and unit still print in every format for a transfer without prices.
            assertTrue(text.any { "3 KG" in it }, "$format")
            assertFalse(text.any { it.startsWith("Total") || it.startsWith("Kembali") }, "$format")
        }
    }

    @Test
    fun `the drawer kick and the cut are sent only when the settings ask for them`() {
        val plain = buildReceiptText(sale, layout(ReceiptFormat.POS))
        // Both settings are off in a fresh session, so neither code is sent.
        assertFalse(EscPos.DRAWER in plain || EscPos.CUT in plain)

        session.supportCashDrawer = true
        session.printerSupportAutocut = true
        val kicked = buildReceiptText(sale, layout(ReceiptFormat.POS))
        // With the drawer on, the kick follows the reset at the very start, and the cut closes the
        // text.
        assertTrue(kicked.startsWith(EscPos.RESET + EscPos.DRAWER))
        assertTrue(kicked.endsWith(EscPos.CUT))
        // Pins the drawer code to an exact byte sequence; ISO-8859-1 maps each character to one
        // byte.
        assertTrue(byteArrayOf(0x1B, 0x70, 0x00, 0x40, 0x40).contentEquals(EscPos.DRAWER.toByteArray(Charsets.ISO_8859_1)))
        // No kick for a reprint or a receipt without payment.
        assertFalse(EscPos.DRAWER in buildReceiptText(sale, layout(ReceiptFormat.POS, sale.copy(isReprint = true))))
        assertFalse(EscPos.DRAWER in buildReceiptText(sale, layout(ReceiptFormat.POS, sale.copy(bayar = null))))
    }

    @Test
    fun `printing needs a chosen printer that exists`() {
        session.printerName = ""
        // An empty printer name returns without printing or throwing.
        service.printReceipt(sale) // no printer chosen: nothing is printed
        session.printerName = "no-such-printer-here"
        // A named printer that does not exist fails with IllegalStateException, both through the
        // service and directly.
        assertFailsWith<IllegalStateException> { service.printReceipt(sale) }
        assertFailsWith<IllegalStateException> { PrinterManager().printReceipt("no-such-printer-here", "x") }
    }
}
