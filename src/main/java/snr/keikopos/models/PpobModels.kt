package snr.keikopos.models

import kotlinx.serialization.Serializable

/** One PPOB product of the price list, filtered by [operator] and [tipe]. */
@Serializable
data class MoPulPricelistModel(
    val kode: String = "",
    val nama: String? = null,
    val operator: String? = null,
    val tipe: String? = null,
    val harga: Double = 0.0
)

/** One prepaid PPOB product (pulsa, data, token). */
@Serializable
data class MopulPrepaidModel(
    val kode: String = "",
    val nama: String? = null,
    val operator: String? = null,
    val harga: Double = 0.0
)

/**
 * One postpaid PPOB product (bill payment), and once asked for a customer number its bill:
 * [amount] plus the admin fee [biaya] is [price], under the provider's [refId].
 */
@Serializable
data class MopulPostpaidModel(
    val kode: String = "",
    val nama: String? = null,
    val tipe: String? = null,
    val biaya: Double = 0.0,
    val refId: String = "",
    val customerNo: String = "",
    val customerName: String? = null,
    val period: String? = null,
    val amount: Double = 0.0,
    val price: Double = 0.0,
    val status: String? = null,
    val sn: String? = null
)
