package snr.keikopos.import_data

import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.SupplierEntity
import java.util.UUID

/**
 * The Salesoft tables read by the import and how a row of each becomes a row of the app.
 * The queries rename Salesoft's columns to the names the mappers read, so only the SQL text knows
 * Salesoft's schema. A row is a map of column label (case-insensitive) to value, as
 * [SqlServerReader.query] gives it; text is trimmed, numbers may come as any [Number] or text.
 */
object SalesoftMapper {
    /**
     * The AS aliases are the keys the mappers read. Renaming one needs the matching key changed
     * below.
     */
    const val QUERY_JENIS = "SELECT KodeJenis AS kode, NamaJenis AS nama FROM Jenis"

    const val QUERY_LOKASI = "SELECT KodeLokasi AS kode, NamaLokasi AS nama FROM Lokasi"

    const val QUERY_BARANG = "SELECT KodeBarang AS kode, NamaBarang AS nama, KodeJenis AS kode_jenis, " +
        "KodeSupplier AS supplier, Satuan AS satuan, HargaPokok AS hpp, HargaJual AS harga, " +
        "HargaGrosir AS harga_grosir, HargaSpecial AS harga_special, StokMinimum AS stok_min, Aktif AS status " +
        "FROM Barang"

    /** Other units of an item: [qty] base units per unit and the price of the whole unit. */
    const val QUERY_BARANG_MULTI_HARGA = "SELECT KodeBarang AS kode_barang, Satuan AS satuan, Isi AS qty, " +
        "HargaJual AS harga_gab, Barcode AS barcode FROM BarangSatuan"

    const val QUERY_CUSTOMER = "SELECT KodeCustomer AS kode, NamaCustomer AS nama, Alamat AS alamat, Kota AS region, " +
        "Telepon AS telepon, Email AS email, TipeHarga AS tipe_harga, NPWP AS npwp, SaldoPiutang AS saldo FROM Customer"

    const val QUERY_SUPPLIER = "SELECT KodeSupplier AS kode, NamaSupplier AS nama, Alamat AS alamat, " +
        "Telepon AS telepon, SaldoHutang AS saldo FROM Supplier"

    const val QUERY_STOCK = "SELECT KodeBarang AS kode, KodeLokasi AS lokasi, Stok AS stok FROM Stok"

    fun toJenis(r: Map<String, Any?>) = JenisEntity(r.text("kode"), r.textOrNull("nama"))

    fun toLokasi(r: Map<String, Any?>) = LokasiEntity(r.text("kode"), r.textOrNull("nama"))

    /** An item; Salesoft's active flag (Aktif) becomes status 1 or 0, active when missing. */
    fun toBarang(r: Map<String, Any?>) = BarangEntity(
        kode = r.text("kode"),
        nama = r.textOrNull("nama"),
        kodeJenis = r.textOrNull("kode_jenis"),
        supplier = r.textOrNull("supplier"),
        satuan = r.textOrNull("satuan"),
        hpp = r.number("hpp"),
        harga = r.number("harga"),
        hargaGrosir = r.number("harga_grosir"),
        hargaSpecial = r.number("harga_special"),
        stokMin = r.number("stok_min"),
        status = if (r.flag("status") == false) 0 else 1
    )

    /** A unit price for every location; the price per base unit is the unit's price over its quantity. */
    fun toBarangMultiHarga(r: Map<String, Any?>): BarangMultiPriceEntity {
        val kode = r.text("kode_barang")
        val satuan = r.textOrNull("satuan")
        val qty = r.number("qty")
        val hargaGab = r.number("harga_gab")
        return BarangMultiPriceEntity(
            id = "$kode-${satuan.orEmpty()}",
            kodeBarang = kode,
            satuan = satuan,
            qty = qty,
            harga = if (hargaGab != null && qty != null && qty != 0.0) hargaGab / qty else hargaGab,
            hargaGab = hargaGab,
            lokasi = "",
            barcode = r.textOrNull("barcode")
        )
    }

    /** A customer with a new id, as one created in the program gets. */
    fun toCustomer(r: Map<String, Any?>) = CustomerEntity(
        id = UUID.randomUUID().toString(),
        kode = r.text("kode"),
        nama = r.text("nama"),
        alamat = r.text("alamat"),
        telepon = r.text("telepon"),
        region = r.textOrNull("region"),
        email = r.textOrNull("email"),
        tipeHarga = r.textOrNull("tipe_harga"),
        npwp = r.textOrNull("npwp"),
        saldoAwal = r.number("saldo"),
        saldo = r.number("saldo") ?: 0.0
    )

    fun toSupplier(r: Map<String, Any?>) = SupplierEntity(
        kode = r.text("kode"),
        nama = r.text("nama"),
        alamat = r.textOrNull("alamat"),
        telepon = r.textOrNull("telepon"),
        saldo = r.number("saldo") ?: 0.0
    )

    fun toStock(r: Map<String, Any?>) = StockEntity(r.text("kode"), r.text("lokasi"), r.number("stok") ?: 0.0)

    /**
     * Blank text counts as missing.
     */
    private fun Map<String, Any?>.textOrNull(key: String): String? = get(key)?.toString()?.trim()?.ifEmpty { null }

    private fun Map<String, Any?>.text(key: String): String = textOrNull(key).orEmpty()

    private fun Map<String, Any?>.number(key: String): Double? = when (val v = get(key)) {
        is Number -> v.toDouble()
        is String -> v.trim().replace(',', '.').toDoubleOrNull()
        else -> null
    }

    private fun Map<String, Any?>.flag(key: String): Boolean? = when (val v = get(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.trim().let { it == "1" || it.equals("true", true) || it.equals("Y", true) }
        else -> null
    }
}
