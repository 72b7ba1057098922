package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Row of `jenis`: an item category. */
data class JenisEntity(
    val kode: String,
    val nama: String? = null
)

/** Row of `lokasi`: a stock location. */
data class LokasiEntity(
    val kode: String,
    val nama: String? = null,
    val id: String = ""
)

/** Row of `barang`: a master item; prices and HPP are per base unit [satuan]. */
data class BarangEntity(
    val kode: String,
    val nama: String? = null,
    val kodeJenis: String? = null,
    val supplier: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val hargaGrosir: Double? = null,
    val hargaSpecial: Double? = null,
    val stokMin: Double? = null,
    val status: Int = 1,
    val isDeleted: Int = 0
)

/** Row of `barang_multi_price`: the price of an item in another unit of [qty] base units. */
data class BarangMultiPriceEntity(
    val id: String,
    val kodeBarang: String,
    val satuan: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val hargaGab: Double? = null,
    val lokasi: String? = null,
    val barcode: String? = null
)

/** Row of `customer`. */
data class CustomerEntity(
    val kode: String,
    val nama: String = "",
    val alamat: String = "",
    val telepon: String = "",
    val id: String = "",
    val region: String? = null,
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

/** Row of `supplier`. */
data class SupplierEntity(
    val kode: String,
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double = 0.0
)

/** Row of `stock`: the stock of item [kode] at location [lokasi]. */
data class StockEntity(
    val kode: String,
    val lokasi: String,
    val stok: Double,
    val isDeleted: Int = 0
)

/** Row of `users` as the login and report filters read it. */
data class UserEntity(
    val id: String,
    val userId: String,
    val userName: String,
    val password: String,
    val level: String? = null
)

/** Row of `perusahaan`: the company (store); [logo] is base64 image data, "" for none. */
@Serializable
data class PerusahaanEntity(
    val naPer: String,
    val alamat: String? = null,
    val tlp: String? = null,
    val npwp: String? = null,
    val logo: String = ""
)

/**
 * Row of `akun_header`: [id] is the six-digit header code (e.g. 111102, Bank); its accounts'
 * codes start with it. [saldoNormal] is "D" (debit) or "K" (kredit).
 */
data class AkunHeaderEntity(
    val id: Int,
    val nama: String,
    val kategori: String,
    val kodeGrup: String,
    val grup: String,
    val saldoNormal: String = "D"
)
