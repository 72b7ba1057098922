package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlin.math.max
import kotlin.math.min

/**
 * Prints receipts on the receipt printer chosen in the settings, in the layout of
 * [ReceiptData.format]: POS for a roll printer (32 or 48 characters by the paper width), MEDIUM
 * and WARTEL as numbered tables with the characters per line, name length, items per page and
 * line feeds set for them.
 */
class ReceiptService(
    private val sessionManager: SessionManager = SessionManager.instance,
    private val appSettings: AppSettingService = AppSettingService(),
    private val printerManager: PrinterManager = getPrinterManager()
) {
    /**
     * Prints [data]. With no receipt printer chosen nothing is printed; a chosen printer that is
     * not found throws. The cash drawer opens with a paid sale (bayar set, not a reprint) when the
     * settings say a drawer is attached.
     */
    fun printReceipt(data: ReceiptData) {
        val printer = sessionManager.printerName
        // With no receipt printer chosen, the receipt is dropped without an error.
        if (printer.isBlank()) return
        printerManager.printReceipt(printer, buildReceiptText(fillStore(data), layoutFor(data)))
    }

    /** Opens the cash drawer without a receipt, when the settings allow it. */
    fun openCashDrawer() {
        val printer = sessionManager.printerName
        if (printer.isBlank() || !sessionManager.supportCashDrawer || !sessionManager.cashDrawerOpenWithoutPrint) return
        printerManager.printReceipt(printer, EscPos.DRAWER)
    }

    /** The layout the settings give for [data]'s format. */
    fun layoutFor(data: ReceiptData): ReceiptLayout {
        // Only a paid sale kicks the drawer, so reprinting an old receipt never opens it.
        val kick = sessionManager.supportCashDrawer && data.bayar != null && !data.isReprint
        val cut = sessionManager.printerSupportAutocut
        val promo = appSettings.promoText
        return when (data.format) {
            // POS keeps every item on one page (Int.MAX_VALUE items per page) and feeds 4 lines.
            // The name length 0 is not read by the roll layout.
            ReceiptFormat.POS -> ReceiptLayout(
                data.format, posCharsPerLine(sessionManager.printerWidth), 0, Int.MAX_VALUE, 4, cut, promo, kick
            )
            ReceiptFormat.MEDIUM -> ReceiptLayout(
                data.format, appSettings.mediumCpl, appSettings.mediumLenNama, appSettings.mediumIpp,
                appSettings.mediumLf, cut, promo, kick
            )
            ReceiptFormat.WARTEL -> ReceiptLayout(
                data.format, appSettings.wartelCpl, appSettings.wartelLenNama, appSettings.wartelIpp,
                appSettings.wartelLf, cut, promo, kick
            )
        }
    }

    /** The store lines left blank by the caller come from the session. */
    private fun fillStore(d: ReceiptData) = d.copy(
        storeName = d.storeName.ifBlank { sessionManager.storeName },
        storeAddress = d.storeAddress.ifBlank { sessionManager.storeAddress },
        storePhone = d.storePhone.ifBlank { sessionManager.storePhone }
    )
}

/**
 * How a receipt is laid out: [cpl] characters per line, item names cut to [lenNama] (table
 * layouts), [itemsPerPage] items before the header repeats, [lineFeeds] empty lines after each
 * page, then a cut when [autocut], and the drawer kick first when [openDrawer].
 */
data class ReceiptLayout(
    val format: ReceiptFormat,
    val cpl: Int,
    val lenNama: Int,
    val itemsPerPage: Int,
    val lineFeeds: Int,
    val autocut: Boolean = false,
    val promoText: String = "",
    val openDrawer: Boolean = false
)

/** Characters per line of a roll printer of [paperWidth] mm: 80 mm gives 48, 76 mm 40, else 32. */
internal fun posCharsPerLine(paperWidth: String): Int {
    /**
     * Only the digits are kept, so "80 mm" reads as 80. A width with no digits falls back to 58,
     * which gives 32 characters.
     */
    val mm = paperWidth.filter { it.isDigit() }.toIntOrNull() ?: 58
    return when {
        mm >= 80 -> 48
        mm >= 70 -> 40
        else -> 32
    }
}

/** The receipt as the text (with ESC/POS codes) sent to the printer; no line is wider than the layout. */
fun buildReceiptText(data: ReceiptData, layout: ReceiptLayout): String {
    // The order is reset, drawer kick, body, then cut last, so the cut comes after every line.
    val out = StringBuilder(EscPos.RESET)
    if (layout.openDrawer) out.append(EscPos.DRAWER)
    if (layout.format == ReceiptFormat.POS) posReceipt(out, data, layout) else tableReceipt(out, data, layout)
    if (layout.autocut) out.append(EscPos.CUT)
    return out.toString()
}

private fun posReceipt(out: StringBuilder, d: ReceiptData, l: ReceiptLayout) {
    val w = l.cpl
    val money = hasMoney(d)
    out.append(EscPos.CENTER)
    wrap(d.storeName, w).forEach { out.append(EscPos.BOLD_ON).append(it).append(EscPos.BOLD_OFF).append('\n') }
    wrap(d.storeAddress, w).forEach { out.append(it).append('\n') }
    if (d.storePhone.isNotBlank()) wrap("Telp. ${d.storePhone}", w).forEach { out.append(it).append('\n') }
    if (d.title.isNotBlank()) wrap(d.title, w).forEach { out.append(EscPos.BOLD_ON).append(it).append(EscPos.BOLD_OFF).append('\n') }
    if (d.isReprint) out.append("** CETAK ULANG **".take(w)).append('\n')
    out.append(EscPos.LEFT)
    val dash = "-".repeat(w)
    out.append(dash).append('\n')
    infoLines(d).forEach { out.append(it.take(w)).append('\n') }
    out.append(dash).append('\n')
    for (item in d.items) {
        wrap(item.namaBarang.ifBlank { item.kodeBarang }, w).forEach { out.append(it).append('\n') }
        // trimEnd drops the trailing space when the item has no unit.
        val qty = "  ${qtyText(item.qty)} ${item.satuan}".trimEnd()
        out.append(if (money) lr("$qty x ${amount(item.harga)}", amount(item.subTotal), w) else qty.take(w)).append('\n')
    }
    out.append(dash).append('\n')
    totalsAndFooter(out, d, l)
    out.append(EscPos.CENTER)
    wrapLines(l.promoText, w).forEach { out.append(it).append('\n') }
    out.append(EscPos.LEFT)
    repeat(l.lineFeeds) { out.append(EscPos.LINE_FEED) }
}

private fun tableReceipt(out: StringBuilder, d: ReceiptData, l: ReceiptLayout) {
    val w = l.cpl
    val money = hasMoney(d)
    out.append(if (w > 80) EscPos.CONDENSED_15CPI else EscPos.NORMAL_10CPI)
    // Columns: number (3), name, quantity with unit (9), then price and amount (or amount alone when narrow).
    val nameW = min(l.lenNama, max(6, w - 4 - 1 - 20))
    val rightW = w - 4 - nameW - 1
    val qtyW = 9
    // Price and amount each need 11 characters. Below that, only the amount is printed, e.g. w 40
    // and nameW 15 give rightW 20 and one column of 10.
    val twoMoney = money && rightW - qtyW >= 2 * 11
    val moneyW = if (twoMoney) (rightW - qtyW - 2) / 2 else rightW - qtyW - 1
    fun right(qty: String, harga: String, jumlah: String) = when {
        !money -> qty.padStart(qtyW)
        // Jumlah takes what remains, so an odd width lands on the last column.
        twoMoney -> qty.padStart(qtyW) + " " + harga.padStart(moneyW) + " " + jumlah.padStart(rightW - qtyW - moneyW - 2)
        else -> qty.padStart(qtyW) + " " + jumlah.padStart(moneyW)
    }
    val dash = "-".repeat(w)
    // max(1, …) keeps chunked from throwing on 0 or negative. With no items there is still one
    // page, so the header and totals print.
    val pages = d.items.chunked(max(1, l.itemsPerPage)).ifEmpty { listOf(emptyList()) }
    pages.forEachIndexed { i, page ->
        (wrap(d.storeName, w) + wrap(d.storeAddress, w) + wrap(d.storePhone.takeIf { it.isNotBlank() }?.let { "Telp. $it" } ?: "", w) +
            wrap(d.title, w) + (if (d.isReprint) listOf("** CETAK ULANG **") else emptyList()))
            .forEach { out.append(center(it, w)).append('\n') }
        val info = infoLines(d)
        info.forEachIndexed { n, s ->
            out.append(if (n == 0) lr(s, "Hal. ${i + 1}/${pages.size}", w) else s.take(w)).append('\n')
        }
        out.append(dash).append('\n')
        out.append(lr("No  " + "Nama".padEnd(nameW), right("Qty", "Harga", "Jumlah"), w)).append('\n')
        out.append(dash).append('\n')
        for (item in page) {
            // Numbers over 999 keep only their last three digits, e.g. 1234 prints as "234".
            val left = item.no.toString().padStart(3).takeLast(3) + " " + item.namaBarang.ifBlank { item.kodeBarang }.take(nameW)
            val qty = "${qtyText(item.qty)} ${item.satuan}".trim().take(qtyW)
            out.append(lr(left, right(qty, amount(item.harga), amount(item.subTotal)), w)).append('\n')
        }
        out.append(dash).append('\n')
        // Totals and promo text come only after the last page.
        if (i == pages.lastIndex) {
            totalsAndFooter(out, d, l)
            wrapLines(l.promoText, w).forEach { out.append(center(it, w)).append('\n') }
        }
        repeat(l.lineFeeds) { out.append(EscPos.LINE_FEED) }
    }
}

private fun infoLines(d: ReceiptData) = listOfNotNull(
    "No     : ${d.noTrx}",
    d.tanggal.takeIf { it.isNotBlank() }?.let { "Tanggal: $it" },
    d.kasir.takeIf { it.isNotBlank() }?.let { "Kasir  : $it" }
)

/** Total, discount, payment and change (when the receipt carries money), then the note. */
private fun totalsAndFooter(out: StringBuilder, d: ReceiptData, l: ReceiptLayout) {
    val w = l.cpl
    if (hasMoney(d)) {
        val total = d.items.sumOf { it.subTotal }
        out.append(lr("Total", amount(total), w)).append('\n')
        // A zero discount prints neither the discount nor the grand total line.
        if (d.diskon != 0.0) {
            out.append(lr("Diskon", amount(d.diskon), w)).append('\n')
            out.append(lr("Grand Total", amount(total - d.diskon), w)).append('\n')
        }
        d.bayar?.let {
            out.append(lr("Bayar", amount(it), w)).append('\n')
            // Change is bayar minus (total − diskon), e.g. 50.000 − (50.000 − 5.000) = 5.000. It
            // is negative when bayar is short.
            out.append(lr("Kembali", amount(it - (total - d.diskon)), w)).append('\n')
        }
    } else {
        out.append(lr("Jumlah item", d.items.size.toString(), w)).append('\n')
    }
    d.keterangan?.takeIf { it.isNotBlank() }?.let { wrapLines("Ket: $it", w).forEach { s -> out.append(s).append('\n') } }
}

/**
 * A receipt with no bayar and all prices zero prints an item count instead of money lines.
 */
private fun hasMoney(d: ReceiptData) = d.bayar != null || d.items.any { it.harga != 0.0 || it.subTotal != 0.0 }

/** [left] and [right] on one line of [w] characters, [right] flush right; [left] is cut to fit. */
private fun lr(left: String, right: String, w: Int): String {
    // Right wins: left is cut to leave at least one space, e.g. lr("Total", "50.000", 12) gives
    // "Total 50.000".
    val r = right.takeLast(w)
    val room = w - r.length
    val l = if (room <= 0) "" else left.take(if (room > 1) room - 1 else 0)
    return l.padEnd(room) + r
}

private fun center(s: String, w: Int): String {
    val t = s.trim().take(w)
    // Only padded on the left, so lines never exceed w.
    return " ".repeat((w - t.length) / 2) + t
}

/** [text] broken into lines of at most [w] characters, at spaces where possible. */
private fun wrap(text: String, w: Int): List<String> {
    val lines = mutableListOf<String>()
    var line = ""
    for (word in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
        var rest = word
        // A word longer than w is split hard, e.g. w 4 turns "abcdefghij" into "abcd" and "efgh",
        // and "ij" goes on.
        while (rest.length > w) {
            if (line.isNotEmpty()) { lines += line; line = "" }
            lines += rest.take(w); rest = rest.drop(w)
        }
        line = when {
            line.isEmpty() -> rest
            line.length + 1 + rest.length <= w -> "$line $rest"
            else -> { lines += line; rest }
        }
    }
    if (line.isNotEmpty()) lines += line
    return lines
}

/**
 * Line breaks in the text are kept, and each line wraps on its own.
 */
private fun wrapLines(text: String, w: Int) = text.lines().flatMap { wrap(it, w) }

/**
 * Dot grouping and comma decimals are fixed, whatever the device locale.
 */
private val symbols = DecimalFormatSymbols().apply { groupingSeparator = '.'; decimalSeparator = ',' }

/** 1234567.0 as "1.234.567" (whole rupiah). */
private fun amount(v: Double): String = DecimalFormat("#,##0", symbols).format(v)

/** 2.0 as "2", 1.5 as "1,5". */
private fun qtyText(v: Double): String = DecimalFormat("#,##0.##", symbols).format(v)
