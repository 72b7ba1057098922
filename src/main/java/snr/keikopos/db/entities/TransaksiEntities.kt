package snr.keikopos.db.entities

/** Row of `jual_head`: one sale. [total] is after [discAkhir] and [charge]. */
data class JualHeadEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val total: Double = 0.0,
    val discAkhir: Double? = null,
    val charge: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null
)

/** Row of `jual_detail`: one sales line; [subTotal] is before the line's own [subDiscount]. */
data class JualDetailEntity(
    val id: String,
    val noTrx: String,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val subHpp: Double? = null,
    val bkp: Int? = null
)
