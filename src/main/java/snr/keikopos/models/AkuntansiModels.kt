package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * An account of the chart; [kode] is its header id followed by a suffix, e.g. 111101001. The
 * header's name, category and normal side ("D"/"K") come along when read with it.
 */
@Serializable
data class AkunModel(
    val kode: String = "",
    val nama: String = "",
    val headerId: Int = 0,
    val isActive: Boolean = true,
    val namaHeader: String? = null,
    val kategori: String? = null,
    val saldoNormal: String? = null
)

/** The account [kodeAkun] that transactions of kind [kode] (e.g. PENJUALAN) post to. */
@Serializable
data class ConnectedAccountModel(
    val kode: String = "",
    val nama: String = "",
    val kodeAkun: String = "",
    val namaAkun: String? = null
)

/** One journal line; the lines of one entry share [noJurnal]. */
@Serializable
data class JurnalModel(
    val id: String = "",
    val noJurnal: String = "",
    val tanggal: String? = null,
    val sumber: String? = null,
    val noRef: String? = null,
    val kodeAkun: String = "",
    val namaAkun: String? = null,
    val keterangan: String? = null,
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val userId: String? = null
)

/**
 * Debit and credit totals of one account over a period, with its header's category (the first
 * digit of the code: 1 Aset … 8 Beban Lain-lain) and normal side.
 */
@Serializable
data class SaldoAkunModel(
    val kodeAkun: String = "",
    val namaAkun: String? = null,
    val headerId: Int = 0,
    val namaHeader: String? = null,
    val kategori: String? = null,
    val grup: String? = null,
    val saldoNormal: String = "D",
    val debet: Double = 0.0,
    val kredit: Double = 0.0
) {
    /** The balance on the account's normal side: debit − credit for "D", credit − debit for "K". */
    val saldo: Double get() = if (saldoNormal == "K") kredit - debet else debet - kredit
}

/** The ledger of one account: its balance before the period (normal side) and the period's lines. */
@Serializable
data class BukuBesarModel(
    val saldoAwal: Double = 0.0,
    val lines: List<JurnalModel> = emptyList()
)
