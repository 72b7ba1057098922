package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Customer (pelanggan). [saldo] is the open receivable, [point] the collected points;
 * [nonPoint] is 1 when the customer collects no points.
 */
@Serializable
data class CustomerModel(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String = "",
    val region: String? = null,
    val telepon: String = "",
    val email: String? = null,
    val tipeHarga: String? = null,
    val npwp: String? = null,
    val saldoAwal: Double? = null,
    val saldo: Double = 0.0,
    val point: Double? = null,
    val nonPoint: Int? = null,
    val registered: String? = null,
    val updated: String? = null,
    val userId: String? = null
)

/** Supplier; [saldo] and [totalHutang] are what is owed to it. */
@Serializable
data class SupplierModel(
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double = 0.0,
    val totalHutang: Double? = null
)

/** Stock location, e.g. `LokasiModel("DEFAULT-TK", "TK", "Toko")`. */
@Serializable
data class LokasiModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null
)

/** Item category (jenis barang). */
@Serializable
data class JenisModel(
    val kode: String = "",
    val nama: String? = null
)

/** EDC machine / bank for non-cash payments; [noAccount] is its account number (prefix 111102). */
@Serializable
data class EDCModel(
    val bank: String? = null,
    val noAccount: String = ""
)

/** Cost type (biaya); the first six characters of [kode] hold the account header id. */
@Serializable
data class BiayaModel(
    val kode: String = "",
    val nama: String? = null
)

/** Local user (kasir) with the access level name [level] taken from [HakAksesModel.level]. */
@Serializable
data class UsersModel(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val noHP: String? = null
)

/** Access level: [akses] holds the JSON list of permitted menu keys. */
@Serializable
data class HakAksesModel(
    val id: String = "",
    val level: String = "",
    val akses: String = "[]"
)

/** Binding of a device to a terminal id; [lastUpdated] is epoch milliseconds. */
@Serializable
data class BoundedDeviceModel(
    val boundedDeviceId: String = "",
    val deviceId: String = "",
    val terminalId: String = "",
    val platform: String = "",
    val deviceName: String? = null,
    val isActive: Boolean = true,
    val lastUpdated: Long = 0L
)
