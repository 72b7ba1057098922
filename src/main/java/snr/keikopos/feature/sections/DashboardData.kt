/*
 * Builds everything the dashboard shows in one suspend call that runs a series of SQL reads and
 * packs the results into DashboardFigures, whose getters then derive profit and the receivable and
 * debt totals. Dates are compared as the first ten characters of each tanggal against ISO strings
 * from LocalDate, which order the same way as text and as dates. One cashier filter, a SQL
 * fragment plus a bind value kept in step by the local helpers, is applied to the sales, cost,
 * purchase and payment queries. Stock, customer and supplier lists are read for the whole store.
 */
package snr.keikopos.feature.sections

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.StockModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.select
import java.time.LocalDate

/**
 * What the dashboard shows for one cashier (or the whole store):
 * today's and this month's sales, HPP and costs, today's sales list and purchases, stock and the
 * open receivables and debts.
 */
data class DashboardFigures(
    val today: DashboardModel,
    val month: DashboardModel,
    val todaySales: List<JualHeadModel>,
    val monthSales: List<JualHeadModel>,
    val pembelianHariIni: Double,
    val bayarHutangHariIni: Double,
    val penerimaanPiutangHariIni: Double,
    val biayaHariIni: List<BiayaOperasionalModel>,
    val recentTransactions: List<RecentTransactionItem>,
    val lowStock: List<StockAlertItem>,
    val weeklySales: List<ChartItem>,
    val topProducts: List<ChartItem>,
    val stockList: List<StockModel>,
    val piutangCustomers: List<CustomerModel>,
    val hutangSuppliers: List<SupplierModel>,
    val pointCustomers: List<CustomerModel>
) {
    /**
     * Sales less HPP less costs; for example 1,000,000 - 700,000 - 50,000 = 250,000. Points
     * redeemed are not subtracted here.
     */
    val labaHariIni: Double get() = today.totalPenjualan - today.totalHpp - today.totalBiaya
    val labaBulanIni: Double get() = month.totalPenjualan - month.totalHpp - month.totalBiaya
    /**
     * Both lists hold only positive balances, because the loader filters on saldo > 0.
     */
    val totalPiutang: Double get() = piutangCustomers.sumOf { it.saldo }
    val totalHutang: Double get() = hutangSuppliers.sumOf { it.saldo }
}

/** A sale's revenue: its lines less both discounts plus the charge (PPN is tax, not revenue). */
private const val NET_SALE = "(h.total - COALESCE(h.disc_item, 0) - COALESCE(h.disc_akhir, 0) + COALESCE(h.charge, 0))"

/** Reads the [DashboardFigures] of [userId] (empty: all cashiers) on [today]. */
suspend fun loadDashboardFigures(db: KeikoDatabase, userId: String, today: LocalDate = LocalDate.now()): DashboardFigures {
    // Dates are yyyy-MM-dd, which lines up with substr(tanggal, 1, 10), so string BETWEEN gives an
    // inclusive date range.
    val day = today.toString()
    val monthStart = today.withDayOfMonth(1).toString()
    // This clause must be the last placeholder in every query that uses it, because a() appends
    // userId as the last bind value. Queries with ORDER BY therefore place $u before the ORDER BY.
    val u = if (userId.isEmpty()) "" else " AND h.user_id = ?"
    fun a(vararg x: Any?): Array<Any?> = (x.toList() + (if (userId.isEmpty()) emptyList() else listOf(userId))).toTypedArray()
    // The filter and its value are always appended, so each sum() query, including purchases and
    // debt payments, is per cashier when userId is set. No row gives 0.0.
    fun sum(sql: String, vararg x: Any?) = db.query(sql + u, *a(*x)) { it.getDouble(1) }.firstOrNull() ?: 0.0

    // The range runs from the given date through today inclusive, so model(day) covers one day and
    // model(monthStart) covers the month to date.
    fun model(from: String) = DashboardModel(
        totalPenjualan = sum("SELECT COALESCE(SUM($NET_SALE), 0) FROM jual_head h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ?", from, day),
        totalHpp = sum("SELECT COALESCE(SUM(d.sub_hpp), 0) FROM jual_detail d JOIN jual_head h ON h.no_trx = d.no_trx WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ?", from, day),
        totalBiaya = sum("SELECT COALESCE(SUM(h.jumlah), 0) FROM biaya_operasional h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ?", from, day)
    )

    // Newest first, with no_trx breaking ties at equal timestamps.
    fun sales(from: String) = db.select<JualHeadModel>(
        "SELECT h.no_trx, h.tanggal, h.nama_customer, h.user_id, h.total, h.disc_item, h.disc_akhir, h.ppn, h.charge, h.tunai, h.non_tunai, h.bank, h.kredit " +
            "FROM jual_head h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ?$u ORDER BY h.tanggal DESC, h.no_trx DESC", *a(from, day)
    )

    val todaySales = sales(day)
    // Seven single-day queries, oldest first, from back = 6 to today. The label substring(5) keeps
    // MM-dd.
    val weekly = (6 downTo 0).map { back ->
        val d = today.minusDays(back.toLong())
        d.toString().substring(5) to sum("SELECT COALESCE(SUM($NET_SALE), 0) FROM jual_head h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) = ?", d.toString())
    }
    // If every day is zero the divisor becomes 1.0, so bars are 0 rather than NaN. With a best day
    // of 500, a day of 200 gets height 0.4.
    val weeklyMax = weekly.maxOf { it.second }.takeIf { it > 0 } ?: 1.0
    // The top five items by quantity over the same seven days. Rows are grouped by item code, and
    // MAX picks one name per code.
    val top = db.query(
        "SELECT MAX(d.nama_barang) AS nama, SUM(COALESCE(d.qty, 0)) AS qty FROM jual_detail d JOIN jual_head h ON h.no_trx = d.no_trx " +
            "WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ?$u GROUP BY d.kode_barang ORDER BY qty DESC LIMIT 5",
        *a(today.minusDays(6).toString(), day)
    ) { (it.getString("nama") ?: "") to it.getDouble("qty") }
    // maxOfOrNull covers a week with no sales, where the list is empty.
    val topMax = top.maxOfOrNull { it.second }?.takeIf { it > 0 } ?: 1.0
    // All stock rows, sorted by name then location, with no cashier filter; StockDetailContent
    // pages this list 100 at a time.
    val stockList = db.query(
        "SELECT s.kode, b.nama, s.lokasi, s.stok FROM stock s JOIN barang b ON b.kode = s.kode WHERE s.is_deleted = 0 AND b.is_deleted = 0 ORDER BY b.nama, s.lokasi"
    ) { StockModel(it.getString("kode"), it.getString("nama"), it.getString("lokasi"), it.getDouble("stok")) }
    // The customer list is read once and filtered twice below, for receivables and for points.
    val customers = CustomerRepository(RepoContext(db)).getCustomerList()

    return DashboardFigures(
        today = model(day),
        month = model(monthStart),
        todaySales = todaySales,
        monthSales = sales(monthStart),
        pembelianHariIni = sum("SELECT COALESCE(SUM(h.total - COALESCE(h.disc_akhir, 0)), 0) FROM beli_head h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) = ?", day),
        bayarHutangHariIni = sum("SELECT COALESCE(SUM(h.bayar), 0) FROM hutang_bayar h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) = ?", day),
        penerimaanPiutangHariIni = sum("SELECT COALESCE(SUM(h.bayar), 0) FROM piutang_bayar h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) = ?", day),
        biayaHariIni = db.query("SELECT h.no_trx, h.nama_biaya, h.jumlah FROM biaya_operasional h WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) = ?$u ORDER BY h.tanggal", *a(day)) {
            BiayaOperasionalModel(it.getString("no_trx"), it.getString("nama_biaya"), it.getDouble("jumlah"))
        },
        recentTransactions = todaySales.take(10).map {
            RecentTransactionItem(it.noTrx, it.namaCustomer ?: "UMUM", it.grandTotal, if ((it.kredit ?: 0.0) > 0) "Kredit" else "Lunas")
        },
        lowStock = db.query(
            "SELECT b.nama, s.lokasi, s.stok FROM stock s JOIN barang b ON b.kode = s.kode " +
                "WHERE s.is_deleted = 0 AND b.is_deleted = 0 AND s.stok <= COALESCE(b.stok_min, 0) ORDER BY s.stok LIMIT 20"
        ) { StockAlertItem(it.getString("nama") ?: "", it.getString("lokasi") ?: "", it.getDouble("stok")) },
        weeklySales = weekly.map { (label, v) -> ChartItem(label, v, barHeight = (v / weeklyMax).toFloat()) },
        topProducts = top.map { (label, q) -> ChartItem(label, q, barWidth = (q / topMax).toFloat()) },
        stockList = stockList,
        piutangCustomers = customers.filter { it.saldo > 0 },
        hutangSuppliers = db.query("SELECT kode, nama, alamat, telepon, saldo FROM supplier WHERE saldo > 0 AND is_deleted = 0 ORDER BY nama") {
            SupplierModel(it.getString("kode"), it.getString("nama") ?: "", it.getString("alamat"), it.getString("telepon"), it.getDouble("saldo"), it.getDouble("saldo"))
        },
        pointCustomers = customers.filter { (it.point ?: 0.0) > 0 }
    )
}
