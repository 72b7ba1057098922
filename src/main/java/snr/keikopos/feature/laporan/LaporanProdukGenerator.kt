/*
 * Exports product reports, each a product with its multi-price entries, to a PDF, XLSX or CSV file
 * at the given path. The PDF path goes through buildHtml, which assembles an XHTML table with esc
 * escaping the text fields, and then through ITextRenderer. The XLSX path builds an Apache POI
 * workbook, and the CSV path builds plain text. All three use the same eight product columns and
 * treat only status 1 as "Aktif". The class keeps no state, so each call is independent of the
 * others.
 */
package snr.keikopos.feature.laporan

import java.io.FileOutputStream
import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.xhtmlrenderer.pdf.ITextRenderer

class LaporanProdukGenerator {

    fun generatePdf(data: List<LaporanProdukReport>, outputPath: String) {
        val html = buildHtml(data)
        // The HTML is built before the file is opened, so an error while building leaves no file
        // behind; `use` closes the stream even if rendering throws.
        FileOutputStream(outputPath).use { os ->
            val renderer = ITextRenderer()
            renderer.setDocumentFromString(html)
            // layout() must run before createPDF(), because createPDF writes the pages that layout
            // computed.
            renderer.layout()
            renderer.createPDF(os)
        }
    }

    private fun buildHtml(data: List<LaporanProdukReport>): String {
        val sb = StringBuilder()
        // The renderer parses this string as XML, so tags such as meta must stay self-closed and
        // the text must be escaped.
        sb.appendLine("""
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: 'Segoe UI', Arial, sans-serif; font-size: 10pt; margin: 20px; }
  h2 { text-align: center; margin-bottom: 4px; }
  .subtitle { text-align: center; color: #555; font-size: 9pt; margin-bottom: 16px; }
  table { width: 100%; border-collapse: collapse; font-size: 9pt; }
  th { background: #2c3e50; color: white; padding: 6px 4px; text-align: left; }
  td { padding: 4px; border-bottom: 1px solid #ddd; }
  tr:nth-child(even) td { background: #f5f6fa; }
  .mp-table { width: 100%; margin-top: 0; }
  .mp-table td { background: #ecf0f1; font-size: 8pt; padding: 2px 4px; border: none; }
  .mp-header td { background: #bdc3c7; font-weight: bold; }
  .text-right { text-align: right; }
  .text-center { text-align: center; }
  .footer { text-align: center; margin-top: 20px; font-size: 8pt; color: #999; }
</style>
</head>
<body>
<h2>Daftar Produk</h2>
<p class="subtitle">Dicetak: ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))}</p>
<table>
<thead>
<tr>
  <th>Kode</th>
  <th>Nama</th>
  <th>Jenis</th>
  <th>Satuan</th>
  <th class="text-right">HPP</th>
  <th class="text-right">Harga</th>
  <th class="text-right">Stok</th>
  <th>Status</th>
</tr>
</thead>
<tbody>
""".trimIndent())

        // The id-ID locale groups thousands with dots, so 1500000 prints as "1.500.000".
        val fmt = NumberFormat.getNumberInstance(Locale("id", "ID")).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 0
        }

        for (row in data) {
            // Only status 1 counts as active; null, 0 or any other value prints "Nonaktif".
            val statusText = if (row.produk.status == 1) "Aktif" else "Nonaktif"
            sb.append("<tr>")
            sb.append("<td>${esc(row.produk.kode)}</td>")
            sb.append("<td>${esc(row.produk.nama ?: "")}</td>")
            sb.append("<td>${esc(row.produk.jenis ?: "")}</td>")
            sb.append("<td>${esc(row.produk.satuan ?: "")}</td>")
            // toLong() truncates rather than rounds, so an HPP of 2.7 prints as "2", and a null
            // value prints as "0".
            sb.append("<td class=\"text-right\">" + fmt.format((row.produk.hpp ?: 0.0).toLong()) + "</td>")
            sb.append("<td class=\"text-right\">" + fmt.format((row.produk.harga ?: 0.0).toLong()) + "</td>")
            sb.append("<td class=\"text-right\">" + fmt.format((row.produk.stok ?: 0.0).toLong()) + "</td>")
            sb.append("<td>$statusText</td>")
            sb.append("</tr>")

            if (row.multiPrices.isNotEmpty()) {
                // colspan 8 matches the eight header columns, so the nested price table spans the
                // full width directly under its product row.
                sb.append("<tr><td colspan=\"8\" style=\"padding:0\">")
                sb.append("<table class=\"mp-table\">")
                sb.append("<tr class=\"mp-header\"><td>Barcode</td><td>Satuan</td><td class=\"text-right\">Qty</td><td class=\"text-right\">Harga</td></tr>")
                for (mp in row.multiPrices) {
                    sb.append("<tr>")
                    sb.append("<td>${esc(mp.barcode ?: "")}</td>")
                    sb.append("<td>${esc(mp.satuan ?: "")}</td>")
                    sb.append("<td class=\"text-right\">" + fmt.format((mp.qty ?: 0.0).toLong()) + "</td>")
                    sb.append("<td class=\"text-right\">" + fmt.format((mp.harga ?: 0.0).toLong()) + "</td>")
                    sb.append("</tr>")
                }
                sb.append("</table>")
                sb.append("</td></tr>")
            }
        }

        sb.appendLine("""
</tbody>
</table>
<p class="footer">KeikoPOS — Contoh Perusahaan</p>
</body>
</html>""".trimIndent())
        return sb.toString()
    }

    /**
     * Ampersands must be replaced first, otherwise the "&" inside the entities added by the later
     * replacements would be escaped again ("<" would end up as "&amp;lt;").
     */
    private fun esc(s: String): String {
        // Single quotes are left unescaped here, which is enough for text content because this
        // builder never places values inside attributes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    fun generateXlsx(data: List<LaporanProdukReport>, outputPath: String) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("Daftar Produk")

        val headerStyle = wb.createCellStyle().apply {
            // Fill colours only show when a fill pattern is also set, which is why the next line
            // sets SOLID_FOREGROUND.
            fillForegroundColor = IndexedColors.DARK_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
        }
        val currencyStyle = wb.createCellStyle().apply {
            // Unlike PDF and CSV, the cell keeps the raw double; "#,##0" only hides the fraction
            // on display, so 2.7 shows as "3" but stays 2.7 in the cell.
            dataFormat = wb.createDataFormat().getFormat("#,##0")
        }
        val currencyStyleBold = wb.createCellStyle().apply {
            dataFormat = wb.createDataFormat().getFormat("#,##0")
            setFont(wb.createFont().apply { bold = true })
        }

        val titleRow = sheet.createRow(0)
        titleRow.createCell(0).setCellValue("Daftar Produk")
        titleRow.getCell(0).cellStyle = wb.createCellStyle().apply {
            val f = wb.createFont().apply { bold = true; fontHeightInPoints = 14 }
            setFont(f)
        }
        // The merge covers columns 0 to 7, so the title spans all eight product columns.
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 7))

        val headers = arrayOf("Kode", "Nama", "Jenis", "Satuan", "HPP", "Harga", "Stok", "Status")
        // row 1 stays empty between the title and the header
        val headerRow = sheet.createRow(2)
        headers.forEachIndexed { i, h ->
            headerRow.createCell(i).apply { setCellValue(h); cellStyle = headerStyle }
        }

        // Data starts at row 3, after the title in row 0, a blank row 1 and the header in row 2.
        var rowIdx = 3
        for (item in data) {
            val row = sheet.createRow(rowIdx++)
            row.createCell(0).setCellValue(item.produk.kode)
            row.createCell(1).setCellValue(item.produk.nama ?: "")
            row.createCell(2).setCellValue(item.produk.jenis ?: "")
            row.createCell(3).setCellValue(item.produk.satuan ?: "")
            row.createCell(4).apply { setCellValue(item.produk.hpp ?: 0.0); cellStyle = currencyStyle }
            row.createCell(5).apply { setCellValue(item.produk.harga ?: 0.0); cellStyle = currencyStyle }
            row.createCell(6).apply { setCellValue(item.produk.stok ?: 0.0); cellStyle = currencyStyle }
            row.createCell(7).setCellValue(if (item.produk.status == 1) "Aktif" else "Nonaktif")

            if (item.multiPrices.isNotEmpty()) {
                // A blank spacer row goes first. For a product on row 3 with two prices: spacer 4,
                // label 5, header 6, prices 7 and 8.
                sheet.createRow(rowIdx++)
                val mpLabel = sheet.createRow(rowIdx++)
                mpLabel.createCell(1).setCellValue("→ Multi Harga:")
                val mpHeaders = arrayOf("Barcode", "Satuan", "Qty", "Harga")
                val mpHeaderRow = sheet.createRow(rowIdx++)
                mpHeaders.forEachIndexed { i, h ->
                    mpHeaderRow.createCell(i + 1).apply { setCellValue(h); cellStyle = wb.createCellStyle().apply { fillForegroundColor = IndexedColors.GREY_25_PERCENT.index; fillPattern = FillPatternType.SOLID_FOREGROUND; setFont(wb.createFont().apply { bold = true }) } }
                }
                for (mp in item.multiPrices) {
                    val mpRow = sheet.createRow(rowIdx++)
                    mpRow.createCell(1).setCellValue(mp.barcode ?: "")
                    mpRow.createCell(2).setCellValue(mp.satuan ?: "")
                    mpRow.createCell(3).apply { setCellValue(mp.qty ?: 0.0); cellStyle = currencyStyle }
                    mpRow.createCell(4).apply { setCellValue(mp.harga ?: 0.0); cellStyle = currencyStyle }
                }
                // Skipping one index leaves a blank row after the block, so in the example above
                // the next product starts on row 10.
                rowIdx++
            }
        }

        // Price cells use columns 1 to 4, so sizing columns 0 to 7 also covers them.
        for (i in 0..7) {
            try {
                sheet.autoSizeColumn(i)
            } catch (e: Throwable) { /* autosize failures are ignored */ }
        }

        // The workbook is written while the stream is open; it is closed separately afterwards.
        FileOutputStream(outputPath).use { wb.write(it) }
        wb.close()
    }

    /** The product list as CSV: one line per product, then one per unit price under it. */
    fun generateCsv(data: List<LaporanProdukReport>, outputPath: String) {
        // Values with a comma or quote are wrapped in quotes and inner quotes are doubled, so Kopi
        // "Super", 1kg becomes "Kopi ""Super"", 1kg".
        fun csv(v: String) = if (v.any { it == ',' || it == '"' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
        val text = buildString {
            appendLine("Kode,Nama,Jenis,Satuan,HPP,Harga,Stok,Status")
            for (row in data) {
                val p = row.produk
                // Numbers are truncated with toLong(), as in the PDF, so the CSV and PDF match
                // while the XLSX keeps fractions.
                appendLine(listOf(p.kode, p.nama ?: "", p.jenis ?: "", p.satuan ?: "", (p.hpp ?: 0.0).toLong().toString(),
                    (p.harga ?: 0.0).toLong().toString(), (p.stok ?: 0.0).toLong().toString(), if (p.status == 1) "Aktif" else "Nonaktif").joinToString(",") { csv(it) })
                for (mp in row.multiPrices) {
                    // Each price row keeps eight fields to match the header: blank Kode, the
                    // marker "Multi Harga" under Nama, the barcode under Jenis, the unit under
                    // Satuan, qty under HPP, the price under Harga, and blank Stok and Status.
                    appendLine(listOf("", "Multi Harga", mp.barcode ?: "", mp.satuan ?: "", (mp.qty ?: 0.0).toLong().toString(), (mp.harga ?: 0.0).toLong().toString(), "", "").joinToString(",") { csv(it) })
                }
            }
        }
        // Kotlin's writeText encodes in UTF-8 by default and replaces any existing file.
        java.io.File(outputPath).writeText(text)
    }
}
