package snr.keikopos.hardware

/**
 * Label stock for barcode labels: one label is [widthMm] × [heightMm], and [columns] labels stand
 * side by side on the roll (2 mm apart). [label] is the text shown and stored in the settings.
 */
enum class LabelSize(val label: String, val widthMm: Int, val heightMm: Int, val columns: Int) {
    /**
     * The roll is as wide as a whole row. For 3 columns of 33 mm with 2 mm gaps that is 103 mm, or
     * 824 dots.
     */
    SIZE_33X15("33 x 15 mm (3 kolom)", 33, 15, 3),
    SIZE_50X20("50 x 20 mm (2 kolom)", 50, 20, 2),
    SIZE_40X30("40 x 30 mm", 40, 30, 1),
    SIZE_58X40("58 x 40 mm", 58, 40, 1);

    companion object {
        val DEFAULT = SIZE_33X15

        /** The size whose [label] is [label]; an unknown or empty text gives [DEFAULT]. */
        fun fromLabel(label: String?): LabelSize = entries.firstOrNull { it.label == label } ?: DEFAULT
    }
}

/** One barcode label: item name, code (the barcode) and the price text shown when [showPrice]. */
data class LabelItem(
    val nama: String,
    val kode: String,
    val harga: String = "",
    val showPrice: Boolean = true
)

/** A text or a Code 128 barcode placed on the roll, in printer dots (203 dpi: 8 dots per mm). */
data class LabelElement(
    val barcode: Boolean,
    val x: Int,
    val y: Int,
    val text: String,
    val font: String = "1",
    val height: Int = 0,
    val narrow: Int = 1
) {
    /** Width in dots: the font's character width per character, or the Code 128 symbol width. */
    val width: Int
        get() = if (barcode) BarcodeLabelGenerator.code128Width(text, narrow) else text.length * BarcodeLabelGenerator.fontWidth(font)
}

/**
 * Builds barcode labels as TSPL commands (the command language of most thermal label printers):
 * the labels are laid out row by row, [LabelSize.columns] per row, each with the store name, the
 * item name, the barcode with its code below it and, when wanted, the price.
 */
object BarcodeLabelGenerator {
    const val DOTS_PER_MM = 8
    private const val COLUMN_GAP_MM = 2
    /**
     * 8 dots, that is 1 mm, kept free at the left and right edges of each label.
     */
    private const val PAD = 8
    /**
     * Dots kept under the bars for the code text, which the printer adds itself because of the
     * human-readable flag in BARCODE.
     */
    private const val HUMAN_READABLE = 14

    /**
     * Character cell sizes in dots for the printer's fonts "1", "2" and "3"; any other font counts
     * as "1".
     */
    fun fontWidth(font: String) = when (font) { "3" -> 16; "2" -> 12; else -> 8 }
    fun fontHeight(font: String) = when (font) { "3" -> 24; "2" -> 20; else -> 12 }

    /** Code 128 (set B) width: start, data, check and stop symbols of 11 modules, stop 13. */
    fun code128Width(text: String, narrow: Int) = (11 * (text.length + 2) + 13) * narrow

    /** Width of the whole roll row in dots. */
    fun rowWidth(size: LabelSize) = (size.columns * size.widthMm + (size.columns - 1) * COLUMN_GAP_MM) * DOTS_PER_MM

    /** The elements of each printed row, [LabelSize.columns] labels per row, in item order. */
    fun layout(items: List<LabelItem>, storeName: String, size: LabelSize): List<List<LabelElement>> =
        items.chunked(size.columns).map { row ->
            row.flatMapIndexed { col, item -> layoutLabel(item, storeName, size, col * (size.widthMm + COLUMN_GAP_MM) * DOTS_PER_MM) }
        }

    private fun layoutLabel(item: LabelItem, storeName: String, size: LabelSize, left: Int): List<LabelElement> {
        val w = size.widthMm * DOTS_PER_MM
        val h = size.heightMm * DOTS_PER_MM
        // Labels under 25 mm tall use the smaller font for both the name and the price.
        val small = size.heightMm < 25
        val out = mutableListOf<LabelElement>()
        var y = PAD / 2

        fun text(value: String, font: String, top: Int) {
            // Text is cut to what fits between the pads and then centred. A 33 mm label takes (264
            // - 16) / 8 = 31 characters in font "1".
            val fitted = value.trim().take((w - 2 * PAD) / fontWidth(font))
            if (fitted.isNotEmpty()) out += LabelElement(false, left + (w - fitted.length * fontWidth(font)) / 2, top, fitted, font)
        }

        if (storeName.isNotBlank()) {
            text(storeName, "1", y)
            y += fontHeight("1") + 2
        }
        val nameFont = if (small) "1" else "2"
        text(item.nama, nameFont, y)
        y += fontHeight(nameFont) + 4

        val priceFont = if (small) "2" else "3"
        val withPrice = item.showPrice && item.harga.isNotBlank()
        // The price sits at the bottom. On a 15 mm label with font "2": bottom = 120 - 4 - 20 - 2
        // = 94, and the price goes at y 96.
        val bottom = if (withPrice) h - PAD / 2 - fontHeight(priceFont) - 2 else h - PAD / 2
        if (withPrice) text(item.harga, priceFont, bottom + 2)

        if (item.kode.isNotBlank()) {
            // The widest bars that still fit the label: wider bars scan better.
            val narrow = (3 downTo 1).firstOrNull { code128Width(item.kode, it) <= w - 2 * PAD } ?: 1
            // The bars fill the space between the name and the code text, but are never shorter
            // than 16 dots.
            val height = (bottom - y - HUMAN_READABLE).coerceAtLeast(16)
            // The x offset never drops below the label's left edge, even when the bars are wider
            // than the label at narrow 1.
            out += LabelElement(true, left + ((w - code128Width(item.kode, narrow)) / 2).coerceAtLeast(0), y, item.kode, height = height, narrow = narrow)
        }
        return out
    }

    /** TSPL text of all labels; empty when there are no items. */
    fun generateMultiLabelText(items: List<LabelItem>, storeName: String, labelSize: LabelSize): String {
        if (items.isEmpty()) return ""
        // For the 33 x 15 stock, 824 dots / 8 gives "SIZE 103 mm,15 mm".
        val widthMm = rowWidth(labelSize) / DOTS_PER_MM
        return buildString {
            append("SIZE $widthMm mm,${labelSize.heightMm} mm\r\n")
            append("GAP 2 mm,0 mm\r\n")
            append("DIRECTION 1\r\n")
            layout(items, storeName, labelSize).forEach { row ->
                append("CLS\r\n")
                row.forEach { e ->
                    if (e.barcode) append("BARCODE ${e.x},${e.y},\"128\",${e.height},1,0,${e.narrow},${e.narrow},\"${quote(e.text)}\"\r\n")
                    else append("TEXT ${e.x},${e.y},\"${e.font}\",0,1,1,\"${quote(e.text)}\"\r\n")
                }
                append("PRINT 1,1\r\n")
            }
        }
    }

    /** The TSPL commands of all labels as bytes (UTF-8); empty when there are no items. */
    fun generateMultiLabel(items: List<LabelItem>, storeName: String, labelSize: LabelSize): ByteArray =
        generateMultiLabelText(items, storeName, labelSize).encodeToByteArray()

    /**
     * TSPL writes a double quote inside a string as \["]; this keeps a '"' in a name from ending
     * the string.
     */
    private fun quote(s: String) = s.replace("\"", "\\[\"]")
}
