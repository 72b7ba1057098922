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

/** One postpaid PPOB product (bill payment). */
@Serializable
data class MopulPostpaidModel(
    val kode: String = "",
    val nama: String? = null,
    val tipe: String? = null,
    val biaya: Double = 0.0
)
