package snr.keikopos.models

import kotlinx.serialization.Serializable

/** One page of a paged query: the rows of the page and the number of pages in all. */
@Serializable
data class PagedResultModel<T>(
    val items: List<T> = emptyList(),
    val totalPages: Int = 1
)

/** Sales and cost totals of one period (today, this month) for the dashboard profit sheets. */
@Serializable
data class DashboardModel(
    val totalPenjualan: Double = 0.0,
    val totalHpp: Double = 0.0,
    val totalBiaya: Double = 0.0
)

/** Receipt layout: POS roll, or the medium and wartel layouts set in the printer settings. */
enum class ReceiptFormat { POS, MEDIUM, WARTEL }

/** Everything a printed receipt shows. */
@Serializable
data class ReceiptData(
    val format: ReceiptFormat = ReceiptFormat.POS,
    val noTrx: String = "",
    val title: String = "",
    val items: List<ReceiptItem> = emptyList(),
    val kasir: String = "",
    val storeName: String = "",
    val storeAddress: String = "",
    val storePhone: String = "",
    val tanggal: String = "",
    val isReprint: Boolean = false,
    val keterangan: String? = null,
    /** Discount on the whole receipt, taken off the sum of the items. */
    val diskon: Double = 0.0,
    /** Amount paid; null for a receipt without payment (e.g. a transfer), which shows no change. */
    val bayar: Double? = null
)

/** One numbered line of a receipt. */
@Serializable
data class ReceiptItem(
    val no: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Double = 0.0,
    val satuan: String = "",
    val harga: Double = 0.0,
    val subTotal: Double = 0.0
)
