/*
 * Writes a ListReportData out as a PDF, Excel or CSV file, and handles the whole-number text that
 * reports carry. formatReportNumber writes amounts with Indonesian grouping ("1.234").
 * parseReportNumber accepts only that exact shape, so the xlsx writer stores such cells as numbers
 * and the HTML builder right-aligns them. All three writers walk the data in the same order, and
 * each one builds its whole output in memory before writing it to outputPath.
 */
package snr.keikopos.feature.laporan

/**
 * Output has no decimals: 1234.9 becomes "1.234" because toLong truncates toward zero, and -0.7
 * becomes "0".
 */
fun formatReportNumber(value: Double): String {
    val format = java.text.NumberFormat.getNumberInstance(java.util.Locale("id", "ID"))
    format.minimumFractionDigits = 0
    format.maximumFractionDigits = 0

    // Kotlin's toLong turns NaN into 0 and clamps values beyond the Long range, so very large
    // amounts print as the Long limit.
    return format.format(value.toLong())
}

/**
 * Writes a [ListReportData] as PDF (HTML through Flying Saucer), Excel (.xlsx, POI) or CSV. Rows are
 * the report's rows, then each group as a title line, its rows and its footer; the report footer
 * comes last.
 */
class ListReportGenerator {
    /**
     * The HTML is parsed, laid out and only then rendered into the stream; use closes the file
     * even when rendering throws.
     */
    fun generatePdf(data: ListReportData, outputPath: String) {
        java.io.FileOutputStream(outputPath).use { os ->
            val renderer = org.xhtmlrenderer.pdf.ITextRenderer()
            renderer.setDocumentFromString(buildHtml(data))
            renderer.layout()
            renderer.createPDF(os)
        }
    }

    fun generateXlsx(data: ListReportData, outputPath: String) {
        val wb = org.apache.poi.xssf.usermodel.XSSFWorkbook()
        // WorkbookUtil swaps characters that sheet names forbid for '-' and cuts the title to the
        // sheet-name length limit, so any title gives a valid sheet.
        val sheet = wb.createSheet(org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(data.title, '-'))
        val bold = wb.createCellStyle().apply { setFont(wb.createFont().apply { bold = true }) }
        // Index of the next row to create; line() reads it and then advances it, so the rows land
        // in call order.
        var r = 0
        fun line(cells: List<String>, style: org.apache.poi.ss.usermodel.CellStyle? = null) {
            val row = sheet.createRow(r++)
            cells.forEachIndexed { i, v ->
                val cell = row.createCell(i)
                // Numbers written by formatReportNumber ("1.234") go in as numbers.
                val n = parseReportNumber(v)
                if (n != null) cell.setCellValue(n) else cell.setCellValue(v)
                if (style != null) cell.setCellStyle(style)
            }
        }
        line(listOf(data.title), bold)
        if (data.subtitle.isNotEmpty()) line(listOf(data.subtitle))
        // Skips one row, leaving a blank line between the title block and the headers, like the
        // empty line in the CSV.
        r++
        line(data.headers, bold)
        data.rows.forEach { line(it) }
        data.groups.forEach { g ->
            line(listOf(g.title), bold)
            g.rows.forEach { line(it) }
            if (g.footers.isNotEmpty()) line(g.footers, bold)
        }
        if (data.footers.isNotEmpty()) line(data.footers, bold)
        // Only the columns that have headers are auto-sized; an exception while sizing a column is
        // dropped so the file is still written.
        data.headers.indices.forEach { runCatching { sheet.autoSizeColumn(it) } }
        java.io.FileOutputStream(outputPath).use { wb.write(it) }
        // The workbook is closed after the stream is, whether or not the write succeeded.
        wb.close()
    }

    fun generateCsv(data: ListReportData, outputPath: String) {
        // Quotes a cell only if it holds a comma, a double quote or a newline, and doubles any
        // inner quote: a"b,c becomes "a""b,c".
        fun csv(cells: List<String>) = cells.joinToString(",") { v ->
            if (v.any { it == ',' || it == '"' || it == '\n' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
        }
        val text = buildString {
            appendLine(data.title)
            if (data.subtitle.isNotEmpty()) appendLine(data.subtitle)
            appendLine()
            appendLine(csv(data.headers))
            data.rows.forEach { appendLine(csv(it)) }
            data.groups.forEach { g ->
                appendLine(csv(listOf(g.title)))
                g.rows.forEach { appendLine(csv(it)) }
                if (g.footers.isNotEmpty()) appendLine(csv(g.footers))
            }
            if (data.footers.isNotEmpty()) appendLine(csv(data.footers))
        }
        // Kotlin's writeText writes UTF-8 and replaces any existing file.
        java.io.File(outputPath).writeText(text)
    }

    private fun buildHtml(data: ListReportData): String {
        // The group title cell spans every header column; with no headers it still gets a colspan
        // of 1.
        val cols = data.headers.size.coerceAtLeast(1)
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun row(cells: List<String>, cls: String = "") = "<tr class=\"$cls\">" + cells.joinToString("") { v ->
            "<td" + (if (parseReportNumber(v) != null) " class=\"r\"" else "") + ">" + esc(v) + "</td>"
        } + "</tr>"
        return buildString {
            // Flying Saucer reads @page, so each PDF page is A4 landscape with 1 cm margins.
            append("""<!DOCTYPE html><html><head><meta charset="UTF-8"/><style>
@page{size:A4 landscape;margin:1cm;}
body{font-family:Arial,sans-serif;font-size:9pt;}
h2{text-align:center;margin-bottom:2px;}
.subtitle{text-align:center;color:#555;margin-bottom:12px;}
table{width:100%;border-collapse:collapse;}
th{background:#2c3e50;color:white;padding:5px;text-align:left;}
td{padding:4px;border-bottom:1px solid #ddd;}
td.r{text-align:right;}
tr.group td{font-weight:bold;background:#ecf0f1;}
tr.total td{font-weight:bold;background:#d5e8d4;}
</style></head><body>""")
            append("<h2>${esc(data.title)}</h2>")
            if (data.subtitle.isNotEmpty()) append("<p class=\"subtitle\">${esc(data.subtitle)}</p>")
            append("<table><thead><tr>")
            data.headers.forEach { append("<th>${esc(it)}</th>") }
            append("</tr></thead><tbody>")
            data.rows.forEach { append(row(it)) }
            data.groups.forEach { g ->
                append("<tr class=\"group\"><td colspan=\"$cols\">${esc(g.title)}</td></tr>")
                g.rows.forEach { append(row(it)) }
                if (g.footers.isNotEmpty()) append(row(g.footers, "total"))
            }
            // Group totals and the report total both use the total row style.
            if (data.footers.isNotEmpty()) append(row(data.footers, "total"))
            append("</tbody></table></body></html>")
        }
    }
}

/** The value of a cell written by [formatReportNumber] ("-1.234"), or null for other text. */
fun parseReportNumber(text: String): Double? =
    if (text.matches(Regex("-?(0|[1-9]\\d{0,2}(\\.\\d{3})*)"))) text.replace(".", "").toDouble() else null
