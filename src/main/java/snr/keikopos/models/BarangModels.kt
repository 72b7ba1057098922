package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Master item (barang) as edited and staged for update. Prices and HPP are per base unit
 * ([satuan]); other units come from [multiPrices].
 */
@Serializable
data class BarangModel(
    val kode: String = "",
    val nama: String? = null,
    val kodeJenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val hargaGrosir: Double? = null,
    val hargaSpecial: Double? = null,
    val multiPrices: List<BarangMultiPriceModel>? = null,
    val updateTime: String? = null,
    val stokMin: Double? = null
)

/**
 * Row of the v_Barang view: an item with its stock at one location. [isDeleted] is 0 for a live
 * row; [status] 1 means active.
 */
@Serializable
data class v_BarangModel(
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val supplier: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val hargaGrosir: Double? = null,
    val hargaSpecial: Double? = null,
    val stok: Double? = null,
    val status: Int? = null,
    val isDeleted: Int = 0,
    val multiPrices: List<BarangMultiPriceModel>? = null,
    val bkp: Int? = null
)

/** The master item part of a view row; stock and the view-only columns are dropped. */
fun v_BarangModel.toModel(): BarangModel = BarangModel(
    kode = kode,
    nama = nama,
    kodeJenis = jenis,
    satuan = satuan,
    hpp = hpp,
    harga = harga,
    hargaGrosir = hargaGrosir,
    hargaSpecial = hargaSpecial,
    multiPrices = multiPrices
)

/**
 * Price of an item in another unit: [qty] base units per [satuan], [harga] per base unit and
 * [hargaGab] for the whole unit. A blank [lokasi] applies to every location. The price editor
 * changes [harga] and [hargaGab] in place, so they are vars.
 */
@Serializable
data class BarangMultiPriceModel(
    val id: String = "",
    val satuan: String? = null,
    val kodeBarang: String? = null,
    val qty: Double? = null,
    var harga: Double? = null,
    var hargaGab: Double? = null,
    val lokasi: String? = null,
    val barcode: String? = null
)

/** Row of the v_BarangHargaMulti view: one unit price of an item. */
@Serializable
data class v_BarangHargaMultiModel(
    val kodeBarang: String = "",
    val satuan: String? = null,
    val qty: Double? = null,
    val harga: Double? = null
)

/** One item to print barcode labels for. */
@Serializable
data class BarangBarcodeItemModel(
    val barang: BarangModel = BarangModel()
)

/** Stock of one item at one location, as listed on the dashboard. */
@Serializable
data class StockModel(
    val kode: String = "",
    val nama: String? = null,
    val lokasi: String? = null,
    val stok: Double = 0.0
)
