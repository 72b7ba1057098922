package snr.keikopos.stubserver

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Serializable
data class PrepaidProduct(
    val code: String,
    val operator: String,
    val type: String,
    val nominal: Long,
    val price: Long,
    val description: String,
)

@Serializable data class PostpaidProduct(val code: String, val name: String, val admin: Long)
@Serializable data class PriceList(val prepaid: List<PrepaidProduct>, val postpaid: List<PostpaidProduct>)

@Serializable data class PrepaidRequest(val productCode: String = "", val customerNo: String = "", val refId: String = "")
@Serializable data class InquiryRequest(val productCode: String = "", val customerNo: String = "", val refId: String = "")
@Serializable data class PayRequest(val refId: String = "")

/** One PPOB transaction; kept as a row of the tenant's `ppob_transaction` table, keyed by refId. */
@Serializable
data class PpobTransaction(
    val refId: String,
    val kind: String,
    val productCode: String,
    val productName: String,
    val customerNo: String,
    val customerName: String = "",
    val period: String = "",
    val amount: Long,
    val admin: Long = 0,
    val price: Long,
    val status: String,
    val sn: String = "",
    val createdAt: String,
    val updatedAt: String,
)

@Serializable data class PriceListResponse(val success: Boolean, val message: String, val data: List<PrepaidProduct>)
@Serializable data class PpobResponse(val success: Boolean, val message: String, val data: PpobTransaction? = null)

private const val PPOB_TABLE = "ppob_transaction"

private val priceList: PriceList by lazy {
    val text = PriceList::class.java.getResource("/ppob-pricelist.json")!!.readText()
    json.decodeFromString(PriceList.serializer(), text)
}

private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private fun Store.newRefId() =
    "PPOB-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "-" + randomDigits(6)

private fun Store.findTrx(tenant: String, refId: String): PpobTransaction? = read(tenant) { data ->
    data.tables[PPOB_TABLE]?.get(refId)?.let { json.decodeFromJsonElement(PpobTransaction.serializer(), it) }
}

private fun Store.saveTrx(tenant: String, trx: PpobTransaction) = write(tenant) { data ->
    val row = json.encodeToJsonElement(PpobTransaction.serializer(), trx).jsonObject
    data.upsertRows(this, PPOB_TABLE, "refId", listOf(row))
}

/** Bill of a postpaid customer number: the same number always gives the same amount. */
private fun billAmount(productCode: String, customerNo: String): Long =
    50_000L + Math.floorMod("$productCode:$customerNo".hashCode(), 450) * 1_000L

/** Stand-in for the PPOB provider (IAK / Mopul); under BASE_URL. Ignores the app's IAK phone and key. */
fun Route.ppobRoutes(store: Store) = route("/{tenant}/api/ppob") {
    get("/pricelist") {
        val operator = call.request.queryParameters["operator"].orEmpty()
        val type = call.request.queryParameters["type"].orEmpty()
        val items = priceList.prepaid.filter {
            (operator.isEmpty() || it.operator.equals(operator, true)) && (type.isEmpty() || it.type.equals(type, true))
        }
        call.respond(PriceListResponse(true, "${items.size} produk", items))
    }

    post("/prepaid") {
        val tenant = call.parameters["tenant"]!!
        val req = call.receive<PrepaidRequest>()
        val product = priceList.prepaid.firstOrNull { it.code.equals(req.productCode, true) }
            ?: return@post call.respond(HttpStatusCode.NotFound, PpobResponse(false, "Produk ${req.productCode} tidak ada"))
        if (req.customerNo.isBlank()) return@post call.respond(HttpStatusCode.BadRequest, PpobResponse(false, "customerNo harus diisi"))
        // The same refId twice answers the first transaction again instead of topping up twice.
        req.refId.takeIf { it.isNotBlank() }?.let { store.findTrx(tenant, it) }?.let {
            return@post call.respond(PpobResponse(true, "Transaksi sudah ada", it))
        }
        val time = now()
        val trx = PpobTransaction(
            refId = req.refId.ifBlank { store.newRefId() }, kind = "prepaid", productCode = product.code,
            productName = product.description, customerNo = req.customerNo.trim(), amount = product.nominal,
            price = product.price, status = "SUCCESS", sn = store.randomDigits(20), createdAt = time, updatedAt = time,
        )
        store.saveTrx(tenant, trx)
        call.respond(PpobResponse(true, "Transaksi berhasil", trx))
    }

    post("/postpaid/inquiry") {
        val tenant = call.parameters["tenant"]!!
        val req = call.receive<InquiryRequest>()
        val product = priceList.postpaid.firstOrNull { it.code.equals(req.productCode, true) }
            ?: return@post call.respond(HttpStatusCode.NotFound, PpobResponse(false, "Produk ${req.productCode} tidak ada"))
        val customerNo = req.customerNo.trim()
        if (customerNo.isEmpty()) return@post call.respond(HttpStatusCode.BadRequest, PpobResponse(false, "customerNo harus diisi"))
        val amount = billAmount(product.code, customerNo)
        val time = now()
        val trx = PpobTransaction(
            refId = req.refId.ifBlank { store.newRefId() }, kind = "postpaid", productCode = product.code,
            productName = product.name, customerNo = customerNo, customerName = "PELANGGAN ${customerNo.takeLast(4)}",
            period = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")), amount = amount, admin = product.admin,
            price = amount + product.admin, status = "INQUIRY", createdAt = time, updatedAt = time,
        )
        store.saveTrx(tenant, trx)
        call.respond(PpobResponse(true, "Tagihan ditemukan", trx))
    }

    post("/postpaid/pay") {
        val tenant = call.parameters["tenant"]!!
        val req = call.receive<PayRequest>()
        val trx = store.findTrx(tenant, req.refId)
            ?: return@post call.respond(HttpStatusCode.NotFound, PpobResponse(false, "Transaksi ${req.refId} tidak ada"))
        if (trx.kind != "postpaid") return@post call.respond(HttpStatusCode.BadRequest, PpobResponse(false, "Bukan tagihan pascabayar"))
        if (trx.status == "SUCCESS") return@post call.respond(PpobResponse(true, "Tagihan sudah dibayar", trx))
        val paid = trx.copy(status = "SUCCESS", sn = store.randomDigits(20), updatedAt = now())
        store.saveTrx(tenant, paid)
        call.respond(PpobResponse(true, "Pembayaran berhasil", paid))
    }

    get("/transaction/{refId}") {
        val tenant = call.parameters["tenant"]!!
        val trx = store.findTrx(tenant, call.parameters["refId"]!!)
            ?: return@get call.respond(HttpStatusCode.NotFound, PpobResponse(false, "Transaksi tidak ada"))
        call.respond(PpobResponse(true, trx.status, trx))
    }
}
