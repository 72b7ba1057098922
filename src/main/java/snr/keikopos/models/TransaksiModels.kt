package snr.keikopos.models

import kotlinx.serialization.Serializable

// ── Penjualan ────────────────────────────────────────────────────────────────

/**
 * Sales header (nota penjualan). [total] is the sum of the lines before any discount; the customer
 * pays [total] − line discounts − [discAkhir] + [ppn] + [charge], as [tunai] (cash, net of change),
 * [nonTunai] (card/EDC at [bank]) and [kredit] (the unpaid rest, a receivable of [customer]).
 */
@Serializable
data class JualHeadModel(
    val noTrx: String = "",
    val id: String = "",
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val terminalId: String? = null,
    val lokasi: String? = null,
    val total: Double = 0.0,
    val discAkhir: Double? = null,
    val discItem: Double? = null,
    val ppn: Double? = null,
    val charge: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val noKartu: String? = null,
    val kredit: Double? = null,
    val isDeleted: Boolean = false,
    /** Open part of [kredit]: the credit less the receivable payments made on this sale. */
    val sisa: Double? = null
) {
    /** Line discounts plus the final discount. */
    val totalDiscount: Double get() = (discItem ?: 0.0) + (discAkhir ?: 0.0)

    /** What the customer pays. */
    val grandTotal: Double get() = total - totalDiscount + (ppn ?: 0.0) + (charge ?: 0.0)
}

/**
 * One sales line. [SubTotal] is the line total before its own discount [SubDiscount]; [Bkp] 1
 * marks a taxable item. [qty] and [harga] are in the unit sold, [satuan]; [konversi] is the base
 * units ([satuan2]) per [satuan], so the stock at [kodeLokasi] falls by [qty] × [konversi].
 */
@Serializable
data class JualDetailModel(
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val SubTotal: Double? = null,
    val SubDiscount: Double? = null,
    val Bkp: Int? = null,
    val id: String = "",
    val noTrx: String = "",
    val noUrut: Int = 0,
    val tanggal: String? = null,
    val qty: Double = 0.0,
    val konversi: Double = 1.0,
    val harga: Double = 0.0,
    val hpp: Double? = null,
    val kodeLokasi: String? = null
)

/**
 * What a void (of a saved sale, [voidType] "VOID", or of a draft) will cancel: [items] worth
 * [total]. For a saved sale, [transaction] is its header, [totalForDisplay] what it came to and
 * [totalVoidItems] what was already voided of it. [hasLayan] marks a service (PPOB) line.
 */
@Serializable
data class VoidPreviewData(
    val voidType: String? = null,
    val noTrx: String = "",
    val total: Double = 0.0,
    val totalItem: Int = 0,
    val namaCustomer: String? = null,
    val items: List<VoidPreviewItem> = emptyList(),
    val hasLayan: Boolean = false,
    val transaction: JualHeadModel? = null,
    val totalForDisplay: Double = 0.0,
    val totalVoidItems: Double = 0.0
)

/** One line of a [VoidPreviewData]; [hargaJualNetto] is the unit price after the line discount. */
@Serializable
data class VoidPreviewItem(
    val jualDetailId: String? = null,
    val namaBarang: String? = null,
    val qtyJual: Double = 0.0,
    val subTotal: Double? = null,
    val discount: Double? = null,
    val hargaJualNetto: Double? = null
)

// ── Pembelian ────────────────────────────────────────────────────────────────

/**
 * Purchase header; [supplier] is the supplier kode. [total] is what the purchase costs; the part
 * not paid in [tunai] or [nonTunai] is [kredit], owed to the supplier until [jatuhTempo].
 */
@Serializable
data class BeliHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val discAkhir: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val userId: String? = null,
    val total: Double = 0.0,
    val kredit: Double? = null,
    val jatuhTempo: String? = null,
    val isDeleted: Boolean = false,
    /** Open part of [kredit]: the credit less the debt payments made on this purchase. */
    val sisa: Double? = null
)

/**
 * One purchase line. [qty] and [hpp] are in base units; [satuan2] and [konversi] are the unit it
 * was entered in. [totalNet] is the line total after [subDiscount].
 */
@Serializable
data class BeliDetailModel(
    val id: String = "",
    val noTrx: String? = null,
    val noUrut: Int = 0,
    val transDate: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val subDiscount: Double? = null,
    val totalNet: Double? = null,
    val kodeLokasi: String = "",
    val bkp: Int? = null
) {
    /** Line total before the line discount: qty × hpp, both in base units. */
    val subTotal: Double get() = (hpp ?: 0.0) * (qty ?: 0.0)
}

// ── Retur ────────────────────────────────────────────────────────────────────

/**
 * Sales return header; [customer] is the customer kode. [total] is what is refunded, [tunai] and
 * [nonTunai] its cash and card parts.
 */
@Serializable
data class ReturJualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val customer: String? = null,
    val bank: String? = null,
    val nonTunai: Double? = null,
    val tanggal: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val total: Double = 0.0,
    val tunai: Double? = null,
    val isDeleted: Boolean = false
)

/**
 * One sales return line; [bkp] 1 marks a taxable item. [qty] is in base units; [satuan] is the
 * unit chosen, [konversi] its base units, [harga] the refund per base unit and [subHarga] the line
 * total.
 */
@Serializable
data class ReturJualModel(
    val subHarga: Double? = null,
    val bkp: Int? = null,
    val id: String = "",
    val noTrx: String = "",
    val noUrut: Int = 0,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val konversi: Double = 1.0,
    val harga: Double? = null,
    val hpp: Double? = null,
    val kodeLokasi: String? = null
)

/** Purchase return header; [supplier] is the supplier kode, [nominal] the return total. */
@Serializable
data class ReturBeliHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val nominal: Double? = null,
    val nonTunai: Double? = null,
    val isDeleted: Boolean = false,
    val userId: String? = null,
    val tunai: Double? = null,
    val bank: String? = null
)

/**
 * One purchase return line in the cart; [bkp] 1 marks a taxable item. [qty] is in base units,
 * [satuan] the unit chosen with [konversi] base units, [harga] per base unit, [reason] why it goes
 * back.
 */
@Serializable
data class ReturBeliModel(
    val subHarga: Double? = null,
    val bkp: Int? = null,
    val id: String = "",
    val noTrx: String = "",
    val noUrut: Int = 0,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val konversi: Double = 1.0,
    val harga: Double? = null,
    val reason: String? = null,
    val kodeLokasi: String? = null
)

/** One saved purchase return line, as shown under its header in the history. */
@Serializable
data class ReturBeliDetailModel(
    val namaBarang: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val subHarga: Double? = null,
    val reason: String? = null
)

// ── Stok ─────────────────────────────────────────────────────────────────────

/** Stock transfer header from [lokasiAsal] to [lokasiTujuan]; [totalBarang] is in base units. */
@Serializable
data class TransferStockHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val totalBarang: Double = 0.0,
    val jumlahItem: Int = 0,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/** One transfer line; [qty] is in base units, [satuan2] and [konversi] the unit chosen. */
@Serializable
data class TransferStockDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val noUrut: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double = 1.0,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null
)

/**
 * One stock opname (count) of an item at [idLokasi]: [selisih] = [sekarang] − [sebelum], and
 * [total] = [selisih] × [hpp].
 */
@Serializable
data class StockOpnameModel(
    val id: String = "",
    val noSO: String = "",
    val tanggal: String? = null,
    val idLokasi: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val sebelum: Double? = null,
    val sekarang: Double? = null,
    val selisih: Double? = null,
    val hpp: Double? = null,
    val total: Double? = null,
    val keterangan: String? = null,
    val createBy: String? = null,
    val isDeleted: Boolean = false
)

// ── Kas, piutang, hutang ─────────────────────────────────────────────────────

/** Cash in ([jenis] "MASUK") or cash out ("KELUAR"); [kodeAkun] is the account on the other side. */
@Serializable
data class KasModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val jenis: String = "",
    val kodeAkun: String? = null,
    val keterangan: String? = null,
    val jumlah: Double = 0.0,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/** One operational cost entry; [kodeBiaya] is the cost type (biaya) kode. */
@Serializable
data class BiayaOperasionalModel(
    val noTrx: String? = null,
    val namaBiaya: String? = null,
    val jumlah: Double = 0.0,
    val id: String = "",
    val tanggal: String? = null,
    val kodeBiaya: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/**
 * Receivable payment (penerimaan piutang) from a customer on the credit sale [noJual]; [cara] is
 * "TUNAI" or "NON TUNAI", the latter through the EDC account [bank].
 */
@Serializable
data class PiutangModel(
    val id: String = "",
    val noTrx: String = "",
    val namaCustomer: String? = null,
    val bayar: Double = 0.0,
    val tanggal: String? = null,
    val noJual: String? = null,
    val customer: String? = null,
    val cara: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/**
 * Debt payment (pembayaran hutang) to a supplier on the credit purchase [noBeli]; [cara] is
 * "TUNAI" or "NON TUNAI", the latter through the EDC account [bank].
 */
@Serializable
data class HutangModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val namaSupplier: String? = null,
    val bayar: Double = 0.0,
    val noBeli: String? = null,
    val supplier: String? = null,
    val cara: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)
