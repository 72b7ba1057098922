/*
 * Turns one SalesSummaryData into a sales report file in PDF, XLSX or CSV, written to the given
 * path and replacing any file already there. All three formats share one layout. It starts with a
 * title and period line and a ten-row summary of totals. Two extra rows appear only when level is
 * exactly BKP_NON_BKP. A per-item detail table appears only at WITH_DETAIL or above with items
 * present, and it gains two more columns from MORE_DETAIL. The PDF path builds XHTML in buildHtml
 * and renders it, the XLSX path writes cells through POI, and the CSV path builds plain text.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Locale
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.xhtmlrenderer.pdf.ITextRenderer

/**
 * Generates Laporan Omzet files in PDF, XLSX, and CSV formats.
 */
class SalesSummaryGenerator {

    /**
     * The renderer calls must run in this order: set the document, lay it out, then write to the
     * open stream. The stream is closed by use even if rendering throws.
     */
    fun generatePdf(data: SalesSummaryData, outputPath: String) {
        val html = buildHtml(data)
        FileOutputStream(outputPath).use { os ->
            val renderer = ITextRenderer()
            renderer.setDocumentFromString(html)
            renderer.layout()
            renderer.createPDF(os)
        }
    }

    /**
     * rowIdx is the single row cursor: each createRow takes the current index and advances it, and
     * bare increments leave blank rows. With no extra sections the rows are 0 title, 1 period, 2
     * blank, 3 header and 4 to 13 the summary.
     */
    fun generateXlsx(data: SalesSummaryData, outputPath: String) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("Laporan Penjualan")

        val headerStyle = wb.createCellStyle().apply {
            fillForegroundColor = IndexedColors.DARK_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
        }
        // The display shows grouped whole numbers, while the cell keeps the full double, so
        // formulas over these cells still see any fraction.
        val currencyStyle = wb.createCellStyle().apply {
            dataFormat = wb.createDataFormat().getFormat("#,##0")
        }

        var rowIdx = 0
        val titleRow = sheet.createRow(rowIdx++)
        val tc = titleRow.createCell(0)
        tc.setCellValue("LAPORAN PENJUALAN")
        tc.apply {
            cellStyle = wb.createCellStyle().apply {
                setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 })
            }
        }
        // The title cell in row 0 is spread over columns 0 to 5.
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 5))

        sheet.createRow(rowIdx++).createCell(0).setCellValue("Periode: ${data.fromDate} s/d ${data.toDate}")
        // blank row between period and summary table
        rowIdx++

        // --- Main Summary ---
        val sh = sheet.createRow(rowIdx++)
        sh.textCell(0, "Keterangan", headerStyle)
        sh.textCell(1, "Nilai", headerStyle)

        // Each label is paired with a double so one loop can write every row. The transaction
        // count is converted for this, so it also gets the #,##0 display of the money rows.
        listOf(
            "Total Transaksi" to data.totalTransactions.toDouble(),
            "Total Penjualan" to data.totalSales,
            "Total Diskon" to data.totalDiscount,
            "Total Charge" to data.totalCharge,
            "Penjualan Bersih" to data.netSales,
            "Total HPP" to data.totalHpp,
            "Laba Kotor" to data.totalProfit,
            "Penjualan Tunai" to data.cashSales,
            "Penjualan Kartu" to data.cardSales,
            "Rata-rata per Transaksi" to data.avgTransaction
        ).forEach { (l, v) ->
            val r = sheet.createRow(rowIdx++); r.textCell(0, l); r.numberCell(1, v, currencyStyle)
        }

        // --- BKP / Non-BKP ---
        if (data.level == SalesSummaryLevel.BKP_NON_BKP) {
            // Leaves one blank row before this section. The section appears only when level equals
            // BKP_NON_BKP exactly.
            rowIdx++
            val bkpRow = sheet.createRow(rowIdx++)
            bkpRow.textCell(0, "BKP", headerStyle); bkpRow.textCell(1, "Nilai", headerStyle)
            val r1 = sheet.createRow(rowIdx++); r1.textCell(0, "Penjualan BKP"); r1.numberCell(1, data.bkpSales, currencyStyle)
            val r2 = sheet.createRow(rowIdx++); r2.textCell(0, "Penjualan Non-BKP"); r2.numberCell(1, data.nonBkpSales, currencyStyle)
        }

        // --- Detail ---
        if (data.level >= SalesSummaryLevel.WITH_DETAIL && data.detailItems.isNotEmpty()) {
            // Leaves two blank rows above the detail header.
            rowIdx += 2
            val dh = sheet.createRow(rowIdx++)
            // Header indexes 0 to 6 are always written. Indexes 7 and 8 are written only at
            // MORE_DETAIL or above, matching the cells filled in each detail row below.
            listOf("No. Trx", "Tgl", "Barang", "Qty", "Harga", "Disc", "Subtotal", "HPP", "Laba").forEachIndexed { i, h ->
                // HPP / Laba headers only when those columns are filled
                if (i < 7 || data.level >= SalesSummaryLevel.MORE_DETAIL) dh.textCell(i, h, headerStyle)
            }
            data.detailItems.forEach { item ->
                val dr = sheet.createRow(rowIdx++)
                dr.textCell(0, item.noTrx); dr.textCell(1, item.tanggal); dr.textCell(2, item.namaBarang)
                // Quantity gets no style, so any fraction stays visible instead of being shown as
                // a whole number.
                dr.numberCell(3, item.qty); dr.numberCell(4, item.harga, currencyStyle)
                dr.numberCell(5, item.discount, currencyStyle); dr.numberCell(6, item.subTotal, currencyStyle)
                if (data.level >= SalesSummaryLevel.MORE_DETAIL) {
                    dr.numberCell(7, item.hpp, currencyStyle); dr.numberCell(8, item.laba, currencyStyle)
                }
            }
        }

        (0..8).forEach { col -> try { sheet.autoSizeColumn(col) } catch (_: Throwable) {} }
        // Columns 0 to 8 were auto-sized just before this, and an error on any one column is
        // swallowed so the file is still written.
        FileOutputStream(outputPath).use { wb.write(it) }
        wb.close()
    }

    /**
     * Writes the same sections as text lines. Values from nf use dots for grouping, so they never
     * contain a comma and need no quoting. Only the text fields of detail items go through csv.
     * The whole text is written in one call using Kotlin's default UTF-8.
     */
    fun generateCsv(data: SalesSummaryData, outputPath: String) {
        val sb = StringBuilder()
        sb.appendLine("LAPORAN PENJUALAN")
        sb.appendLine("Periode: ${data.fromDate} s/d ${data.toDate}")
        sb.appendLine()
        sb.appendLine("Keterangan,Nilai")
        // The count is printed raw, so 1234 transactions show as 1234, while an amount of 1234
        // below shows as 1.234.
        sb.appendLine("Total Transaksi,${data.totalTransactions}")
        sb.appendLine("Total Penjualan,${nf(data.totalSales)}")
        sb.appendLine("Total Diskon,${nf(data.totalDiscount)}")
        sb.appendLine("Total Charge,${nf(data.totalCharge)}")
        sb.appendLine("Penjualan Bersih,${nf(data.netSales)}")
        sb.appendLine("Total HPP,${nf(data.totalHpp)}")
        sb.appendLine("Laba Kotor,${nf(data.totalProfit)}")
        sb.appendLine("Penjualan Tunai,${nf(data.cashSales)}")
        sb.appendLine("Penjualan Kartu,${nf(data.cardSales)}")
        sb.appendLine("Rata-rata per Transaksi,${nf(data.avgTransaction)}")
        if (data.level == SalesSummaryLevel.BKP_NON_BKP) {
            sb.appendLine()
            sb.appendLine("Penjualan BKP,${nf(data.bkpSales)}")
            sb.appendLine("Penjualan Non-BKP,${nf(data.nonBkpSales)}")
        }
        if (data.level >= SalesSummaryLevel.WITH_DETAIL && data.detailItems.isNotEmpty()) {
            sb.appendLine()
            // The header must have the same column count as the detail lines built below for this
            // level.
            if (data.level >= SalesSummaryLevel.MORE_DETAIL) {
                sb.appendLine("No.Trx,Tgl,Barang,Qty,Harga,Disc,Subtotal,HPP,Laba")
            } else {
                sb.appendLine("No.Trx,Tgl,Barang,Qty,Harga,Disc,Subtotal")
            }
            // Each line has seven fields, plus two at MORE_DETAIL so it matches the chosen header.
            // Qty is printed with Kotlin's default Double text, so 2 shows as 2.0 and does not go
            // through nf.
            data.detailItems.forEach { item ->
                sb.appendLine("${csv(item.noTrx)},${csv(item.tanggal)},${csv(item.namaBarang)},${item.qty},${nf(item.harga)},${nf(item.discount)},${nf(item.subTotal)}" +
                        if (data.level >= SalesSummaryLevel.MORE_DETAIL) ",${nf(item.hpp)},${nf(item.laba)}" else "")
            }
        }
        File(outputPath).writeText(sb.toString())
    }

    // ── Helpers ──

    private fun nf(v: Double): String {
        // Uses Indonesian grouping with no decimals, after toLong truncates toward zero. So
        // 1234567.89 becomes 1.234.567 and -0.5 becomes 0. A new formatter is created on every
        // call.
        val fmt = NumberFormat.getNumberInstance(Locale("id", "ID"))
        fmt.minimumFractionDigits = 0
        fmt.maximumFractionDigits = 0
        return fmt.format(v.toLong())
    }

    /**
     * Quotes a field only if it holds a comma, quote, CR or LF, and doubles any inner quote. For
     * example, a,b becomes "a,b" and say "hi" becomes "say ""hi""".
     */
    private fun csv(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    /**
     * Builds the XHTML that generatePdf renders. The renderer parses it as XML, so the markup must
     * stay well-formed; this is why the meta tag is self-closed and item names and numbers pass
     * through esc. All CSS sits in the opening block, with the detail-table class giving the item
     * table smaller type.
     */
    private fun buildHtml(data: SalesSummaryData): String {
        val sb = StringBuilder()
        sb.appendLine("""<!DOCTYPE html><html><head><meta charset="UTF-8"/>
<style>
body{font-family:'Segoe UI',Arial,sans-serif;font-size:10pt;margin:30px;}
h2{text-align:center;margin-bottom:2px;}
.subtitle{text-align:center;color:#555;font-size:9pt;margin-bottom:20px;}
table{width:100%;border-collapse:collapse;margin-top:12px;}
th{background:#2c3e50;color:white;padding:8px 6px;text-align:left;}
td{padding:6px;border-bottom:1px solid #ddd;}
tr:nth-child(even) td{background:#f5f6fa;}
.text-right{text-align:right;}
.footer{text-align:center;margin-top:20px;font-size:8pt;color:#999;}
.detail-table{font-size:8pt;}
.detail-table th{background:#34495e;font-size:8pt;padding:4px;}
.detail-table td{padding:3px;font-size:8pt;}
</style></head><body>
<h2>LAPORAN PENJUALAN</h2>
<p class="subtitle">Periode: ${data.fromDate} s/d ${data.toDate}</p>
<table>
<thead><tr><th>Keterangan</th><th class="text-right">Nilai</th></tr></thead>
<tbody>""")

        // Uses the same settings as nf, and each amount below is also truncated with toLong before
        // formatting.
        val fmt = NumberFormat.getNumberInstance(Locale("id", "ID"))
        fmt.minimumFractionDigits = 0
        fmt.maximumFractionDigits = 0

        // Local helper that appends one label and value row to sb. It is reused for the BKP table.
        fun row(l: String, v: String) { sb.appendLine("<tr><td>$l</td><td class=\"text-right\">$v</td></tr>") }
        row("Total Transaksi", data.totalTransactions.toString())
        row("Total Penjualan", fmt.format(data.totalSales.toLong()))
        row("Total Diskon", fmt.format(data.totalDiscount.toLong()))
        row("Total Charge", fmt.format(data.totalCharge.toLong()))
        row("Penjualan Bersih", fmt.format(data.netSales.toLong()))
        row("Total HPP", fmt.format(data.totalHpp.toLong()))
        row("Laba Kotor", fmt.format(data.totalProfit.toLong()))
        row("Penjualan Tunai", fmt.format(data.cashSales.toLong()))
        row("Penjualan Kartu", fmt.format(data.cardSales.toLong()))
        row("Rata-rata per Transaksi", fmt.format(data.avgTransaction.toLong()))
        sb.appendLine("</tbody></table>")

        if (data.level == SalesSummaryLevel.BKP_NON_BKP) {
            // A second table with the same two-column header, shown only when level equals
            // BKP_NON_BKP.
            sb.appendLine("<table><thead><tr><th>Keterangan</th><th class=\"text-right\">Nilai</th></tr></thead><tbody>")
            row("Penjualan BKP", fmt.format(data.bkpSales.toLong()))
            row("Penjualan Non-BKP", fmt.format(data.nonBkpSales.toLong()))
            sb.appendLine("</tbody></table>")
        }

        if (data.level >= SalesSummaryLevel.WITH_DETAIL && data.detailItems.isNotEmpty()) {
            // The header cells must match the number of td cells appended for each item below:
            // nine at MORE_DETAIL or above, otherwise seven.
            val cols = if (data.level >= SalesSummaryLevel.MORE_DETAIL)
                "<th>No.Trx</th><th>Tgl</th><th>Barang</th><th class=\"text-right\">Qty</th><th class=\"text-right\">Harga</th><th class=\"text-right\">Disc</th><th class=\"text-right\">Subtotal</th><th class=\"text-right\">HPP</th><th class=\"text-right\">Laba</th>"
            else
                "<th>No.Trx</th><th>Tgl</th><th>Barang</th><th class=\"text-right\">Qty</th><th class=\"text-right\">Harga</th><th class=\"text-right\">Disc</th><th class=\"text-right\">Subtotal</th>"
            sb.appendLine("<table class=\"detail-table\"><thead><tr>$cols</tr></thead><tbody>")
            data.detailItems.forEach { item ->
                sb.append("<tr>")
                sb.append("<td>${esc(item.noTrx)}</td>")
                // Keeps at most the first ten characters of the date text. The XLSX and CSV
                // outputs keep the whole string.
                sb.append("<td>${item.tanggal.take(10)}</td>")
                sb.append("<td>${esc(item.namaBarang)}</td>")
                // Quantity is truncated like the amounts, so 2.5 shows as 2.
                sb.append("<td class=\"text-right\">${fmt.format(item.qty.toLong())}</td>")
                sb.append("<td class=\"text-right\">${fmt.format(item.harga.toLong())}</td>")
                sb.append("<td class=\"text-right\">${fmt.format(item.discount.toLong())}</td>")
                sb.append("<td class=\"text-right\">${fmt.format(item.subTotal.toLong())}</td>")
                if (data.level >= SalesSummaryLevel.MORE_DETAIL) {
                    sb.append("<td class=\"text-right\">${fmt.format(item.hpp.toLong())}</td>")
                    sb.append("<td class=\"text-right\">${fmt.format(item.laba.toLong())}</td>")
                }
                sb.append("</tr>")
            }
            sb.appendLine("</tbody></table>")
        }

        // The closing tags end the document so it stays well-formed for the renderer.
        sb.appendLine("<p class=\"footer\">KeikoPOS — Example Vendor Co.</p></body></html>")
        return sb.toString()
    }

    /**
     * The ampersand must be replaced first; otherwise the "&" inside the entities added by the
     * later replacements would be escaped a second time, so "<" would end up as "&amp;lt;".
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Creates the cell at col and sets the text. The style is applied only when one is given;
     * otherwise the cell keeps the default style. numberCell below does the same for a double.
     */
    private fun Row.textCell(col: Int, v: String, style: CellStyle? = null): Cell = createCell(col).apply {
        setCellValue(v); if (style != null) cellStyle = style
    }
    private fun Row.numberCell(col: Int, v: Double, style: CellStyle? = null): Cell = createCell(col).apply {
        setCellValue(v); if (style != null) cellStyle = style
    }
}
