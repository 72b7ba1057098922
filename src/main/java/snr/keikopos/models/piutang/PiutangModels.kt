package snr.keikopos.models.piutang

import kotlinx.serialization.Serializable

/** A sale on credit (piutang) of today, or its settlement. */
@Serializable
data class PiutangModel(
    val noTrx: String? = null,
    val namaPelanggan: String? = null,
    val bayar: Double = 0.0
)

/** A purchase on credit (hutang) of today. */
@Serializable
data class HutangModel(
    val noTrx: String? = null,
    val namaSupplier: String? = null,
    val bayar: Double = 0.0
)

/** A receivable payment of today; [cara] is the payment method. */
@Serializable
data class BayarPiutangModel(
    val noTrx: String? = null,
    val cara: String? = null,
    val bayar: Double = 0.0
)
