package snr.keikopos.stubserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.time.ZoneId

@Serializable data class SyncUpload(val keyField: String = "", val rows: List<JsonObject> = emptyList())
@Serializable data class SyncUploadResponse(val success: Boolean, val message: String, val count: Int = 0, val serverTime: Long = 0)
@Serializable data class SyncDownloadResponse(val success: Boolean, val table: String, val rows: List<JsonObject>, val serverTime: Long)

/**
 * The synced table each web report lists, and the row field its Dari/Sampai filter reads. With [payments]
 * (the payments table, whose [ref] field names the note) it lists the credit notes of [table] dated up to
 * Sampai that their payments have not settled: their number, dates, party and `kredit`, with `dibayar` and `sisa`.
 */
private data class ReportSpec(
    val title: String, val table: String, val dateField: String = "tanggal", val payments: String? = null, val ref: String = "",
)

private val reports = mapOf(
    "Sales/Detail/GroupByBarang" to ReportSpec("Penjualan per Barang", "jual_detail"),
    "Sales/Detail/GroupByNota" to ReportSpec("Penjualan per Nota", "jual_detail"),
    "Sales/Head/GroupByCaraBayar" to ReportSpec("Penjualan per Cara Bayar", "jual"),
    "Sales/Head/GroupByCustomer" to ReportSpec("Penjualan per Customer", "jual"),
    "Sales/Head/GroupByUser" to ReportSpec("Penjualan per User", "jual"),
    "Sales/TopSales" to ReportSpec("Top Sales", "jual_detail"),
    "Sales/SalesAndStock" to ReportSpec("Sales & Stock", "jual_detail"),
    "Sales/RekapUser" to ReportSpec("Rekap Penjualan User", "jual"),
    "Sales/Sumaries/Sumaries" to ReportSpec("Sales Summaries", "jual"),
    "Sales/Sumaries/NoDetail" to ReportSpec("Sales Summaries (tanpa detail)", "jual"),
    "Sales/Sumaries/Detail" to ReportSpec("Sales Summaries (detail)", "jual_detail"),
    "Sales/Sumaries/DetailDetail" to ReportSpec("Sales Summaries (detail lengkap)", "jual_detail"),
    "Sales/Sumaries/BKP" to ReportSpec("Sales Summaries BKP/Non BKP", "jual_detail"),
    "Stock/Stock" to ReportSpec("Stock", "stock"),
    "Stock/Opname" to ReportSpec("Stock Opname", "stock_opname"),
    "DaftarProduk" to ReportSpec("Daftar Produk", "barang"),
    "Customer/DaftarCustomer" to ReportSpec("Daftar Customer", "customer"),
    "Customer/DaftarPiutang" to ReportSpec("Daftar Piutang", "jual", payments = "penerimaan_piutang", ref = "noJual"),
    "Customer/PiutangJatuhTempo" to ReportSpec("Piutang Jatuh Tempo", "jual", payments = "penerimaan_piutang", ref = "noJual"),
    "Customer/PenerimaanPiutang" to ReportSpec("Penerimaan Piutang", "penerimaan_piutang"),
    "Supplier/DaftarSupplier" to ReportSpec("Daftar Supplier", "supplier"),
    "Supplier/DaftarHutang" to ReportSpec("Daftar Hutang", "beli", payments = "pembayaran_hutang", ref = "noBeli"),
    "Supplier/HutangJatuhTempo" to ReportSpec("Hutang Jatuh Tempo", "beli", "jatuhTempo", "pembayaran_hutang", "noBeli"),
    "Supplier/PembayaranHutang" to ReportSpec("Pembayaran Hutang", "pembayaran_hutang"),
    "Purchase/HeadDetail" to ReportSpec("Pembelian Head & Detail", "beli"),
    "Purchase/Head/GroupBySupplier" to ReportSpec("Pembelian per Supplier", "beli"),
    "Purchase/Detail/GroupByBarang" to ReportSpec("Pembelian per Barang", "beli_detail"),
    "Purchase/Detail/GroupByNota" to ReportSpec("Pembelian per Nota", "beli_detail"),
    "ReturJual" to ReportSpec("Retur Jual", "retur_jual"),
    "ReturBeli" to ReportSpec("Retur Beli", "retur_beli"),
    "BiayaOperasional" to ReportSpec("Biaya Operasional", "biaya"),
)

private val tableName = Regex("[A-Za-z0-9_]{1,64}")

/** "yyyy-MM-dd" of a date field: an ISO date(-time) string, or epoch millis. */
private fun dateOf(value: JsonPrimitive): String? {
    if (value is JsonNull) return null
    val millis = value.longOrNull
    return if (millis != null && millis > 100_000_000_000L) {
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    } else value.content.take(10)
}

private fun JsonObject.number(field: String) = (this[field] as? JsonPrimitive)?.doubleOrNull ?: 0.0
private fun JsonObject.deleted() = (this["isDeleted"] as? JsonPrimitive)?.content in setOf("1", "true")

private val creditFields = setOf("noTrx", "tanggal", "jatuhTempo", "customer", "namaCustomer", "supplier", "namaSupplier", "kredit")

/** The credit notes of [spec] ([rows]: its table) with their open balance `sisa` after the payments. */
private fun TenantData.openCredit(spec: ReportSpec, rows: List<JsonObject>): List<JsonObject> {
    val paid = rowsSince(spec.payments!!, -1).filter { !it.deleted() }.groupBy { (it[spec.ref] as? JsonPrimitive)?.content }
    return rows.filter { !it.deleted() && it.number("kredit") > 0 }.map { h ->
        val dibayar = paid[(h["noTrx"] as? JsonPrimitive)?.content].orEmpty().sumOf { it.number("bayar") }
        JsonObject(h.filterKeys { it in creditFields } + ("dibayar" to JsonPrimitive(dibayar)) + ("sisa" to JsonPrimitive(h.number("kredit") - dibayar)))
    }.filter { it.number("sisa") > 0.005 }
}

private fun String.html() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun reportHtml(spec: ReportSpec, tenant: String, dari: String, sampai: String, rows: List<JsonObject>): String {
    val columns = rows.flatMap { it.keys }.distinct().filter { it != STAMP_FIELD }
    val sb = StringBuilder()
    sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>").append(spec.title.html()).append("</title>")
    sb.append("<style>body{font-family:sans-serif;font-size:10pt}table{border-collapse:collapse}")
    sb.append("th,td{border:1px solid #999;padding:2px 6px}th{background:#eee}</style></head><body>\n")
    sb.append("<h3>").append(spec.title.html()).append("</h3>\n<p>Tenant: ").append(tenant.html())
    sb.append(" | Tabel: ").append(spec.table).append(" | Periode: ").append(dari.ifBlank { "-" }.html())
    sb.append(" s/d ").append(sampai.ifBlank { "-" }.html()).append(" | ").append(rows.size).append(" baris</p>\n<table>\n<tr>")
    columns.forEach { sb.append("<th>").append(it.html()).append("</th>") }
    sb.append("</tr>\n")
    rows.forEach { row ->
        sb.append("<tr>")
        columns.forEach { c ->
            val v = row[c]
            val text = when (v) { null, is JsonNull -> ""; is JsonPrimitive -> v.content; else -> v.toString() }
            sb.append("<td>").append(text.html()).append("</td>")
        }
        sb.append("</tr>\n")
    }
    sb.append("</table>\n</body></html>\n")
    return sb.toString()
}

/** Generic per-table sync and the web reports; all under BASE_URL = ROOT_URL/{tenant email}. */
fun Route.tenantDataRoutes(store: Store) = route("/{tenant}/api") {
    post("/sync/{table}") {
        val tenant = call.parameters["tenant"]!!
        val table = call.parameters["table"]!!
        if (!tableName.matches(table)) return@post call.respond(HttpStatusCode.BadRequest, SyncUploadResponse(false, "Nama tabel tidak valid"))
        val req = call.receive<SyncUpload>()
        if (req.keyField.isBlank()) return@post call.respond(HttpStatusCode.BadRequest, SyncUploadResponse(false, "keyField harus diisi"))
        val missing = req.rows.indexOfFirst { val k = it[req.keyField]; k !is JsonPrimitive || k is JsonNull }
        if (missing >= 0) {
            return@post call.respond(HttpStatusCode.BadRequest, SyncUploadResponse(false, "Baris $missing tidak punya field ${req.keyField}"))
        }
        val stamp = store.write(tenant) { it.upsertRows(store, table, req.keyField, req.rows) }
        call.respond(SyncUploadResponse(true, "${req.rows.size} baris tersimpan di $table", req.rows.size, stamp))
    }

    get("/sync/{table}") {
        val tenant = call.parameters["tenant"]!!
        val table = call.parameters["table"]!!
        val since = call.request.queryParameters["since"]?.toLongOrNull() ?: 0L
        val response = store.read(tenant) { SyncDownloadResponse(true, table, it.rowsSince(table, since), store.serverTime()) }
        call.respond(response)
    }

    get("/WebReport/{path...}") {
        val tenant = call.parameters["tenant"]!!
        val path = call.parameters.getAll("path").orEmpty().joinToString("/")
        val spec = reports[path] ?: return@get call.respondText(
            "<html><body><p>Laporan tidak dikenal: ${path.html()}</p></body></html>", ContentType.Text.Html, HttpStatusCode.NotFound
        )
        fun filter(name: String) = call.request.queryParameters[name] ?: call.request.headers["X-Filter-$name"] ?: ""
        val dari = filter("Dari").take(10)
        val sampai = filter("Sampai").take(10)
        val rows = store.read(tenant) { t -> t.rowsSince(spec.table, -1).let { if (spec.payments == null) it else t.openCredit(spec, it) } }.filter { row ->
            // Rows without the date field are kept: they cannot be placed in the period.
            val date = (row[spec.dateField] as? JsonPrimitive)?.let(::dateOf) ?: return@filter true
            (dari.isEmpty() || spec.payments != null || date >= dari) && (sampai.isEmpty() || date <= sampai)
        }
        call.respondText(reportHtml(spec, tenant, dari, sampai, rows), ContentType.Text.Html)
    }
}
