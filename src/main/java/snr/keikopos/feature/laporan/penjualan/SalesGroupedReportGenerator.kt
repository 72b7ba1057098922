/*
 * Renders one grouped sales report as a PDF, an XLSX workbook or a CSV file from a
 * SalesGroupReportData, choosing the title, header labels and column layout by its groupBy value.
 * The PDF path builds an HTML string and passes it to ITextRenderer, the XLSX path writes cells
 * through Apache POI, and the CSV path joins text lines. Each writer repeats the same when over
 * groupBy, once for the data rows and once for the total row. Adding an enum case or changing a
 * column therefore means editing all three writers together with headers(). The main amount total
 * comes from grandTotal, while the qty, profit, tunai, nonTunai and count totals are summed from
 * groups where they are written.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Locale
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.xhtmlrenderer.pdf.ITextRenderer

class SalesGroupedReportGenerator {

    /**
     * The HTML is built in full before the output file is opened. layout() must run before
     * createPDF(), because createPDF draws the pages that layout produced. use closes the stream
     * even when rendering throws.
     */
    fun generatePdf(data: SalesGroupReportData, outputPath: String) {
        val html = buildHtml(data)
        FileOutputStream(outputPath).use { os ->
            val renderer = ITextRenderer()
            renderer.setDocumentFromString(html)
            renderer.layout()
            renderer.createPDF(os)
        }
    }

    fun generateXlsx(data: SalesGroupReportData, outputPath: String) {
        val wb = XSSFWorkbook()
        // The sheet is named with the same text as the report title.
        val sheet = wb.createSheet(title(data.groupBy))
        val hStyle = wb.createCellStyle().apply {
            fillForegroundColor = IndexedColors.DARK_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
        }
        // cStyle gives amount cells a thousands-grouped whole-number format. bStyle adds bold to
        // the same format for the total row. Qty cells are written without either style.
        val cStyle = wb.createCellStyle().apply { dataFormat = wb.createDataFormat().getFormat("#,##0") }
        val bStyle = wb.createCellStyle().apply { dataFormat = wb.createDataFormat().getFormat("#,##0"); setFont(wb.createFont().apply { bold = true }) }

        val tr = sheet.createRow(0)
        val tc = tr.createCell(0); tc.setCellValue(title(data.groupBy))
        tc.setCellStyle(wb.createCellStyle().apply { setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 }) })
        // The title cell is merged across five columns (indexes 0 to 4), the same range that is
        // auto-sized below.
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 4))
        sheet.createRow(1).createCell(0).setCellValue("Periode: ${data.fromDate} s/d ${data.toDate}")

        // Row index 2 is left empty as a spacer. Headers sit at index 3, and data rows start at
        // index 4.
        val hr = sheet.createRow(3)
        headers(data.groupBy).forEachIndexed { i, h -> hr.textCell(i, h, hStyle) }

        // ri always holds the next free row index. With 3 groups the data fill rows 4, 5 and 6,
        // and ri ends at 7.
        var ri = 4
        data.groups.forEach { row ->
            val r = sheet.createRow(ri++)
            r.textCell(0, row.label)
            when (data.groupBy) {
                // Each branch must place its values in the same column positions as the labels
                // from headers() for that groupBy.
                SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> { r.amountCell(1, row.qty); r.amountCell(2, row.nilai, cStyle); r.amountCell(3, row.profit, cStyle) }
                // count is an Int, so countCell stores it as a double, since spreadsheet cells
                // hold all numbers as doubles.
                SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> { r.countCell(1, row.count); r.amountCell(2, row.nilai, cStyle) }
                SalesGroupBy.NOTA -> { r.amountCell(1, row.nilai, cStyle) }
                SalesGroupBy.CARA_BAYAR -> { r.amountCell(1, row.tunai, cStyle); r.amountCell(2, row.nonTunai, cStyle); r.amountCell(3, row.nilai, cStyle) }
                SalesGroupBy.SALES_STOCK -> { r.amountCell(1, row.qty); r.amountCell(2, row.nilai, cStyle); r.countCell(3, row.count) }
            }
        }
        // ri + 1 leaves one empty row above the total. In the 3-group example the total lands on
        // row 8.
        val totRow = sheet.createRow(ri + 1)
        totRow.textCell(0, "TOTAL", bStyle)
        when (data.groupBy) {
            // The main amount column shows grandTotal as given, whereas qty and profit are
            // recomputed from the rows.
            SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> { totRow.amountCell(1, data.groups.sumOf { it.qty }); totRow.amountCell(2, data.grandTotal, bStyle); totRow.amountCell(3, data.groups.sumOf { it.profit }, bStyle) }
            SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> { totRow.countCell(1, data.groups.sumOf { it.count }); totRow.amountCell(2, data.grandTotal, bStyle) }
            SalesGroupBy.NOTA -> totRow.amountCell(1, data.grandTotal, bStyle)
            SalesGroupBy.CARA_BAYAR -> { totRow.amountCell(1, data.groups.sumOf { it.tunai }, bStyle); totRow.amountCell(2, data.groups.sumOf { it.nonTunai }, bStyle); totRow.amountCell(3, data.grandTotal, bStyle) }
            SalesGroupBy.SALES_STOCK -> { totRow.amountCell(1, data.groups.sumOf { it.qty }); totRow.amountCell(2, data.grandTotal, bStyle); totRow.countCell(3, data.groups.sumOf { it.count }) }
        }

        // Column auto-sizing is best effort; failures are ignored
        (0..4).forEach { runCatching { sheet.autoSizeColumn(it) } }
        // Writing to the stream opened here replaces any existing file at outputPath.
        FileOutputStream(outputPath).use { wb.write(it) }
        wb.close()
    }

    /**
     * Amounts go through nf(), which groups with '.' under the id-ID locale, so 1234567.0 becomes
     * 1.234.567 and no field is split on a comma. qty is a Double printed directly, so 3.0 appears
     * as "3.0".
     */
    fun generateCsv(data: SalesGroupReportData, outputPath: String) {
        val lines = buildString {
            appendLine(title(data.groupBy))
            appendLine("Periode: ${data.fromDate} s/d ${data.toDate}")
            appendLine()
            // Header labels are joined without csv() quoting. They are fixed literals, and none of
            // them contains a comma.
            appendLine(headers(data.groupBy).joinToString(","))
            data.groups.forEach { r ->
                when (data.groupBy) {
                    SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> { appendLine("${csv(r.label)},${r.qty},${nf(r.nilai)},${nf(r.profit)}") }
                    SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> { appendLine("${csv(r.label)},${r.count},${nf(r.nilai)}") }
                    SalesGroupBy.NOTA -> { appendLine("${csv(r.label)},${nf(r.nilai)}") }
                    SalesGroupBy.CARA_BAYAR -> { appendLine("${csv(r.label)},${nf(r.tunai)},${nf(r.nonTunai)},${nf(r.nilai)}") }
                    SalesGroupBy.SALES_STOCK -> { appendLine("${csv(r.label)},${r.qty},${nf(r.nilai)},${r.count}") }
                }
            }
            appendLine()
            // This row follows the column layout of the rows above for each groupBy.
            when (data.groupBy) {
                SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> appendLine("TOTAL,${data.groups.sumOf { it.qty }},${nf(data.grandTotal)},${nf(data.groups.sumOf { it.profit })}")
                SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> appendLine("TOTAL,${data.groups.sumOf { it.count }},${nf(data.grandTotal)}")
                SalesGroupBy.NOTA -> appendLine("TOTAL,${nf(data.grandTotal)}")
                SalesGroupBy.CARA_BAYAR -> appendLine("TOTAL,${nf(data.groups.sumOf { it.tunai })},${nf(data.groups.sumOf { it.nonTunai })},${nf(data.grandTotal)}")
                SalesGroupBy.SALES_STOCK -> appendLine("TOTAL,${data.groups.sumOf { it.qty }},${nf(data.grandTotal)},${data.groups.sumOf { it.count }}")
            }
        }
        // writeText encodes the text as UTF-8 and overwrites any existing file.
        File(outputPath).writeText(lines)
    }

    /**
     * A new formatter is built on every call. v.toLong() truncates toward zero, so 1234.99 prints
     * as 1.234.
     */
    private fun nf(v: Double): String { val nf = NumberFormat.getNumberInstance(Locale("id", "ID")); nf.minimumFractionDigits = 0; nf.maximumFractionDigits = 0; return nf.format(v.toLong()) }
    /**
     * A value is quoted only when it contains a comma, a quote, CR or LF, and inner quotes are
     * doubled. For example, Toko "A", Baru becomes "Toko ""A"", Baru".
     */
    private fun csv(s: String): String =
        if (s.contains(',') || s.contains('"') || s.contains('\n') || s.contains('\r')) "\"" + s.replace("\"", "\"\"") + "\"" else s
    private fun title(g: SalesGroupBy) = when (g) {
        SalesGroupBy.BARANG -> "LAPORAN PENJUALAN GROUP BY BARANG"
        SalesGroupBy.TOP_SALES -> "LAPORAN TOP SALES"
        SalesGroupBy.CUSTOMER -> "LAPORAN PENJUALAN GROUP BY CUSTOMER"
        SalesGroupBy.USER -> "LAPORAN PENJUALAN GROUP BY USER"
        SalesGroupBy.SALES_USERS -> "LAPORAN SALES PER USER"
        SalesGroupBy.NOTA -> "LAPORAN PENJUALAN GROUP BY NOTA"
        SalesGroupBy.CARA_BAYAR -> "LAPORAN PENJUALAN CARA BAYAR"
        SalesGroupBy.SALES_STOCK -> "LAPORAN SALES & STOCK"
    }
    /**
     * The lists have 4, 3, 3, 2, 4 and 4 labels per case. Every row and total branch in the three
     * writers must emit the same number of cells in the same order.
     */
    private fun headers(g: SalesGroupBy) = when (g) {
        SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> listOf("Barang", "Qty", "Total", "Laba")
        SalesGroupBy.CUSTOMER -> listOf("Customer", "Transaksi", "Total")
        SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> listOf("User", "Transaksi", "Total")
        SalesGroupBy.NOTA -> listOf("No. Transaksi", "Total")
        SalesGroupBy.CARA_BAYAR -> listOf("Metode", "Tunai", "Non Tunai", "Total")
        SalesGroupBy.SALES_STOCK -> listOf("Barang", "Stok", "Penjualan", "Sisa")
    }

    /**
     * The formatter is created once and reused for every cell. fromDate and toDate are inserted
     * without esc(), unlike the title and labels.
     */
    private fun buildHtml(data: SalesGroupReportData): String {
        val sb = StringBuilder()
        val fmt = NumberFormat.getNumberInstance(Locale("id", "ID"))
        fmt.minimumFractionDigits = 0; fmt.maximumFractionDigits = 0
        sb.appendLine("""
<!DOCTYPE html><html><head><meta charset="UTF-8"/>
<style>
body{font-family:'Segoe UI',Arial,sans-serif;font-size:10pt;margin:30px;}
h2{text-align:center;margin-bottom:2px;}
.subtitle{text-align:center;color:#555;font-size:9pt;margin-bottom:20px;}
table{width:100%;border-collapse:collapse;margin-top:12px;}
th{background:#2c3e50;color:white;padding:8px 6px;text-align:left;}
td{padding:6px;border-bottom:1px solid #ddd;}
tr:nth-child(even) td{background:#f5f6fa;}
.text-right{text-align:right;}
.total td{font-weight:bold;background:#d5e8d4;}
.footer{text-align:center;margin-top:20px;font-size:8pt;color:#999;}
</style></head><body>
<h2>${esc(title(data.groupBy))}</h2>
<p class="subtitle">Periode: ${data.fromDate} s/d ${data.toDate}</p>
<table>
<thead><tr>""".trimIndent())
        // The header labels are fixed literals, so they are appended without escaping.
        headers(data.groupBy).forEach { sb.append("<th>$it</th>") }
        sb.appendLine("</tr></thead><tbody>")
        // Each label passes through esc() so that characters such as < or & in item or customer
        // names cannot break the markup.
        data.groups.forEach { r ->
            sb.append("<tr>")
            when (data.groupBy) {
                SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> sb.append("<td>${esc(r.label)}</td><td class=\"text-right\">${fmt.formatAmount(r.qty)}</td><td class=\"text-right\">${fmt.formatAmount(r.nilai)}</td><td class=\"text-right\">${fmt.formatAmount(r.profit)}</td>")
                // Counts are printed as plain integers, without digit grouping.
                SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> sb.append("<td>${esc(r.label)}</td><td class=\"text-right\">${r.count}</td><td class=\"text-right\">${fmt.formatAmount(r.nilai)}</td>")
                SalesGroupBy.NOTA -> sb.append("<td>${esc(r.label)}</td><td class=\"text-right\">${fmt.formatAmount(r.nilai)}</td>")
                SalesGroupBy.CARA_BAYAR -> sb.append("<td>${esc(r.label)}</td><td class=\"text-right\">${fmt.formatAmount(r.tunai)}</td><td class=\"text-right\">${fmt.formatAmount(r.nonTunai)}</td><td class=\"text-right\">${fmt.formatAmount(r.nilai)}</td>")
                SalesGroupBy.SALES_STOCK -> sb.append("<td>${esc(r.label)}</td><td class=\"text-right\">${fmt.formatAmount(r.qty)}</td><td class=\"text-right\">${fmt.formatAmount(r.nilai)}</td><td class=\"text-right\">${r.count}</td>")
            }
            sb.append("</tr>")
        }
        // The total row follows the data rows directly, with no spacer. The "total" CSS class
        // makes it bold with a green background.
        sb.append("<tr class=\"total\"><td>TOTAL</td>")
        when (data.groupBy) {
            SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> sb.append("<td class=\"text-right\">${fmt.formatAmount(data.groups.sumOf { it.qty })}</td><td class=\"text-right\">${fmt.formatAmount(data.grandTotal)}</td><td class=\"text-right\">${fmt.formatAmount(data.groups.sumOf { it.profit })}</td>")
            SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> sb.append("<td class=\"text-right\">${data.groups.sumOf { it.count }}</td><td class=\"text-right\">${fmt.formatAmount(data.grandTotal)}</td>")
            SalesGroupBy.NOTA -> sb.append("<td class=\"text-right\">${fmt.formatAmount(data.grandTotal)}</td>")
            SalesGroupBy.CARA_BAYAR -> sb.append("<td class=\"text-right\">${fmt.formatAmount(data.groups.sumOf { it.tunai })}</td><td class=\"text-right\">${fmt.formatAmount(data.groups.sumOf { it.nonTunai })}</td><td class=\"text-right\">${fmt.formatAmount(data.grandTotal)}</td>")
            SalesGroupBy.SALES_STOCK -> sb.append("<td class=\"text-right\">${fmt.formatAmount(data.groups.sumOf { it.qty })}</td><td class=\"text-right\">${fmt.formatAmount(data.grandTotal)}</td><td class=\"text-right\">${data.groups.sumOf { it.count }}</td>")
        }
        sb.append("</tr>")
        // The footer text is fixed and is the same for every report.
        sb.appendLine("</tbody></table><p class=\"footer\">DemoPOS — Acme Software Ltd</p></body></html>")
        return sb.toString()
    }
    /**
     * The ampersand is replaced first so that entities produced by the later replacements are not
     * escaped a second time; "<" becomes "&lt;", not "&amp;lt;".
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    /**
     * The style is set only when one is passed. Otherwise the cell keeps the workbook's default
     * style.
     */
    private fun Row.textCell(c: Int, v: String, s: CellStyle? = null) = createCell(c).also { it.setCellValue(v); s?.let { s -> it.cellStyle = s } }
    private fun Row.amountCell(c: Int, v: Double, s: CellStyle? = null) = createCell(c).also { it.setCellValue(v); s?.let { s -> it.cellStyle = s } }
    private fun Row.countCell(c: Int, v: Int, s: CellStyle? = null) = createCell(c).also { it.setCellValue(v.toDouble()); s?.let { s -> it.cellStyle = s } }
    /**
     * The value is truncated to a Long before formatting, so -2.7 becomes -2 and 1500000.0 becomes
     * 1.500.000 under the id-ID formatter.
     */
    private fun NumberFormat.formatAmount(v: Double): String = format(v.toLong())
}
