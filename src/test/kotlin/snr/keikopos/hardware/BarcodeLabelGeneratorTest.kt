/*
 * Covers the command text and its byte form for one size, the geometry of every size's layout, and
 * storing the chosen size in the settings by its label.
 */
package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService
import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Barcode label layout per size and the TSPL sent to the label printer. */
class BarcodeLabelGeneratorTest {
    /**
     * The second item hides its price, so only the first price should reach the text.
     */
    private val two = listOf(
        LabelItem("Teh Botol Sosro 450ml", "8991002101234", "Rp4.000"),
        LabelItem("Kopi Sachet", "B0002", "Rp1.500", showPrice = false)
    )

    @Test
    fun `labels for two products at a label size`() {
        val text = BarcodeLabelGenerator.generateMultiLabelText(two, "Toko Keiko", LabelSize.SIZE_50X20)
        assertTrue(text.startsWith("SIZE 102 mm,20 mm\r\n"))
        // The two items go out with a single PRINT command.
        assertEquals(1, Regex("PRINT 1,1").findAll(text).count())
        assertTrue("BARCODE" in text && "\"8991002101234\"" in text && "\"B0002\"" in text)
        assertTrue("\"Rp4.000\"" in text && "Rp1.500" !in text)
        // The byte form decodes to exactly the same text; an empty list yields no bytes.
        assertEquals(text, BarcodeLabelGenerator.generateMultiLabel(two, "Toko Keiko", LabelSize.SIZE_50X20).decodeToString())
        assertEquals(0, BarcodeLabelGenerator.generateMultiLabel(emptyList(), "Toko", LabelSize.DEFAULT).size)
    }

    @Test
    fun `every size lays labels in its columns and inside its labels`() {
        val items = List(5) { LabelItem("Barang nomor $it dengan nama yang panjang sekali", "899100210123$it", "Rp12.500") }
        LabelSize.entries.forEach { size ->
            val rows = BarcodeLabelGenerator.layout(items, "Toko Keiko", size)
            // Rows are the item count divided by the columns, rounded up. For example, 5 items in
            // 2 columns give (5 + 1) / 2 = 3.
            assertEquals((items.size + size.columns - 1) / size.columns, rows.size, size.label)
            val w = size.widthMm * BarcodeLabelGenerator.DOTS_PER_MM
            val h = size.heightMm * BarcodeLabelGenerator.DOTS_PER_MM
            rows.flatten().forEach { e ->
                val left = e.x / ((size.widthMm + 2) * BarcodeLabelGenerator.DOTS_PER_MM) * (size.widthMm + 2) * BarcodeLabelGenerator.DOTS_PER_MM
                assertTrue(e.x >= left && e.x + e.width <= left + w, "${size.label}: ${e.text} is wider than the label")
                // A text element's height comes from fontHeight of its font; a barcode uses its
                // own height.
                assertTrue(e.y >= 0 && e.y + (if (e.barcode) e.height else BarcodeLabelGenerator.fontHeight(e.font)) <= h, "${size.label}: ${e.text} is below the label")
            }
            assertEquals(items.size, rows.flatten().count { it.barcode })
        }
    }

    @Test
    fun `the chosen size is remembered by its label`() {
        val settings = AppSettingService()
        setBarcodeLabelSize(settings, mutableStateOf(LabelSize.SIZE_40X30))
        assertEquals(LabelSize.SIZE_40X30, LabelSize.fromLabel(settings.getBarcodeLabelSize()))
        // An empty label falls back to DEFAULT.
        assertEquals(LabelSize.DEFAULT, LabelSize.fromLabel(""))
    }
}
