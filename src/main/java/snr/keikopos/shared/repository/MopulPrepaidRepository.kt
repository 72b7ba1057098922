package snr.keikopos.shared.repository

import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel

/**
 * PPOB (Mopul/IAK) products and transactions, through the server's `BASE_URL/api/ppob` routes.
 * They need the server: in STAND_ALONE every call fails with a message saying so.
 */
class MopulPrepaidRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {

    /** Prepaid products, filtered by [operator] and [type] when given. */
    suspend fun getPriceList(operator: String = "", type: String = ""): List<MoPulPricelistModel> {
        // Empty filters are still sent, as `operator=&type=`.
        val body = call { ctx.getJson("${ctx.base}/api/ppob/pricelist?operator=${operator.encodeURLPathPart()}&type=${type.encodeURLPathPart()}") }
        // A missing `data` gives an empty list. A `data` that is not an array, or holds a
        // non-object, throws.
        return body["data"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
            // Missing text fields become "" and a missing price 0.0 (see str and num).
            MoPulPricelistModel(it.str("code"), it.str("description"), it.str("operator"), it.str("type"), it.num("price"))
        }
    }

    /** Buys prepaid product [productCode] for [customerNo]; the same [refId] again does not buy twice. */
    suspend fun buyPrepaid(productCode: String, customerNo: String, refId: String = ""): MopulPostpaidModel =
        trx(call { ctx.postJson("${ctx.base}/api/ppob/prepaid", request(productCode, customerNo, refId)) })

    /** Asks for the bill of [customerNo] for postpaid product [productCode]. */
    suspend fun postpaidInquiry(productCode: String, customerNo: String): MopulPostpaidModel =
        trx(call { ctx.postJson("${ctx.base}/api/ppob/postpaid/inquiry", request(productCode, customerNo, "")) })

    /** Pays the bill asked for under [refId]. */
    suspend fun payPostpaid(refId: String): MopulPostpaidModel =
        trx(call { ctx.postJson("${ctx.base}/api/ppob/postpaid/pay", buildJsonObject { put("refId", refId) }) })

    /** The transaction [refId] as the provider has it now. */
    suspend fun getTransaction(refId: String): MopulPostpaidModel =
        trx(call { ctx.getJson("${ctx.base}/api/ppob/transaction/${refId.encodeURLPathPart()}") })

    private suspend fun call(block: suspend () -> HttpReply): JsonObject {
        // The mode is checked before the request is built, so STAND_ALONE never touches the
        // network. error() throws IllegalStateException with this text.
        if (!ctx.isOnline) error("PPOB membutuhkan koneksi server (mode LOCAL_LAN atau CLOUD_VPS)")
        val reply = block()
        // Also fails on a 2xx answer whose body says `success` is not true. The message comes from
        // the body, else "HTTP <status>".
        if (!reply.success) error(reply.message)
        // A 2xx answer whose body is not a JSON object has a null body and ends here.
        return reply.body ?: error("Jawaban server kosong")
    }

    private fun request(productCode: String, customerNo: String, refId: String) = buildJsonObject {
        put("productCode", productCode)
        put("customerNo", customerNo)
        // refId is always sent, as "" for an inquiry.
        put("refId", refId)
    }

    private fun trx(body: JsonObject): MopulPostpaidModel {
        // Every transaction call expects a `data` object. Without one it throws instead of
        // returning an empty model.
        val d = body["data"]?.jsonObject ?: error("Jawaban server tanpa transaksi")
        return MopulPostpaidModel(
            kode = d.str("productCode"), nama = d.str("productName"), tipe = d.str("kind"), biaya = d.num("admin"),
            refId = d.str("refId"), customerNo = d.str("customerNo"), customerName = d.str("customerName"),
            period = d.str("period"), amount = d.num("amount"), price = d.num("price"), status = d.str("status"), sn = d.str("sn")
        )
    }

    /**
     * JSON null gives "". An object or array under [key] makes jsonPrimitive throw.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    /**
     * A number sent as a string such as "1500" still parses. Anything non-numeric gives 0.0.
     */
    private fun JsonObject.num(key: String) = this[key]?.jsonPrimitive?.doubleOrNull ?: 0.0
}
