package snr.keikopos.feature.laporan.penjualan

/**
 * How much a sales summary shows. The order matters: levels from [WITH_DETAIL] on list the lines,
 * and from [MORE_DETAIL] on also their HPP and profit.
 */
enum class SalesSummaryLevel { SUMMARY, NO_DETAIL, BKP_NON_BKP, WITH_DETAIL, MORE_DETAIL }

/** One sales line of a detailed summary. */
data class SalesDetailItem(
    val noTrx: String,
    val tanggal: String,
    val namaBarang: String,
    val qty: Double,
    val satuan: String,
    val harga: Double,
    val discount: Double,
    val subTotal: Double,
    val hpp: Double,
    val laba: Double,
    val isBkp: Boolean,
    val userId: String,
    val namaCustomer: String
)

/** Totals of the sales of one period, with the lines for the detailed levels. */
data class SalesSummaryData(
    val fromDate: String,
    val toDate: String,
    val level: SalesSummaryLevel,
    val totalTransactions: Int,
    val totalSales: Double,
    val totalDiscount: Double,
    val totalCharge: Double,
    val netSales: Double,
    val cashSales: Double,
    val cardSales: Double,
    val totalHpp: Double,
    val totalProfit: Double,
    val avgTransaction: Double,
    val detailItems: List<SalesDetailItem> = emptyList(),
    val bkpSales: Double = 0.0,
    val nonBkpSales: Double = 0.0
)

/**
 * One row of a grouped sales report. Which fields a grouping fills: [nilai] is the amount (for
 * Sales & Stock the quantity sold), [qty] the quantity (for Sales & Stock the stock), [count] the
 * number of sales (for Sales & Stock the stock left).
 */
data class SalesGroupRow(
    val label: String,
    val nilai: Double = 0.0,
    val qty: Double = 0.0,
    val count: Int = 0,
    val profit: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0
)

/** A grouped sales report; [grandTotal] sums the rows' [SalesGroupRow.nilai]. */
data class SalesGroupReportData(
    val fromDate: String,
    val toDate: String,
    val groupBy: SalesGroupBy,
    val groups: List<SalesGroupRow>
) {
    /**
     * For Sales & Stock rows, nilai holds the quantity sold, so this total is a quantity rather
     * than money. For the other groupings it is the amount.
     */
    val grandTotal: Double get() = groups.sumOf { it.nilai }
}
