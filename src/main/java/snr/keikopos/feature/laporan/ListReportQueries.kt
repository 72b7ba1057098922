/*
 * Turns a report title and a ListReportFilter into a ListReportData of formatted text cells, or
 * null for an unknown title. Each branch collects its filter clauses in a Where. Where appends
 * `AND` fragments and their bound values in matching order. The branch then runs one query through
 * the local q helper, which joins the base SQL, those fragments and an ORDER BY or GROUP BY tail.
 * Each row mapper returns the cells together with the raw numbers behind the footer. Totals are
 * therefore summed from doubles, not read back from the formatted text.
 */
package snr.keikopos.feature.laporan

import snr.keikopos.db.KeikoDatabase
import java.sql.ResultSet

/**
 * Filters of a tabular report; an empty value means no filter. [dari] and [sampai] are dates
 * (only their first ten characters, `yyyy-MM-dd`, count), both days included.
 */
data class ListReportFilter(
    val dari: String = "",
    val sampai: String = "",
    val customer: String = "",
    val supplier: String = "",
    val userId: String = "",
    val barang: String = "",
    val jenis: String = ""
)

/**
 * Shorthands used by every mapper: n formats a number for a cell, s reads a text column with null
 * turned into an empty string, and d reads a double column, which JDBC returns as 0 for SQL NULL.
 */
private fun n(v: Double) = formatReportNumber(v)
private fun ResultSet.s(col: String) = getString(col) ?: ""
private fun ResultSet.d(col: String) = getDouble(col)

/** `AND col = ?` with its value when [value] is set. */
private class Where {
    // Holds only `AND ...` fragments, so each base query must already have a WHERE with a
    // condition before them; every query here ends in an `is_deleted = 0` test.
    val sql = StringBuilder()
    // Bound values in the same order as the `?` marks in sql; each builder call adds the fragment
    // and its value together, which keeps them paired.
    val args = mutableListOf<Any?>()
    // An empty value adds nothing, so a filter field left blank leaves that column unfiltered.
    fun eq(col: String, value: String) = apply { if (value.isNotEmpty()) { sql.append(" AND $col = ?"); args += value } }
    // Compares only the first ten characters of the column, so a stored `yyyy-MM-dd HH:mm` value
    // still matches a sampai of the same day. Both ends are inclusive, and either end may be left
    // empty on its own.
    fun period(col: String, f: ListReportFilter) = apply {
        if (f.dari.isNotEmpty()) { sql.append(" AND substr($col, 1, 10) >= ?"); args += f.dari.take(10) }
        if (f.sampai.isNotEmpty()) { sql.append(" AND substr($col, 1, 10) <= ?"); args += f.sampai.take(10) }
    }
    // Upper bound only: everything dated on or before sampai counts, whatever dari holds.
    fun upTo(col: String, f: ListReportFilter) = apply {
        if (f.sampai.isNotEmpty()) { sql.append(" AND substr($col, 1, 10) <= ?"); args += f.sampai.take(10) }
    }
}

/**
 * Builds the report titled [name] from [db], or null for a title that is not a tabular report.
 * Amounts are whole numbers as [formatReportNumber] writes them; every report ends with a total.
 */
fun buildListReport(db: KeikoDatabase, name: String, f: ListReportFilter): ListReportData? {
    // Subtitle for the dated reports; it shows the first ten characters of each date, or nothing
    // where a date is empty.
    val periode = "Periode: ${f.dari.take(10)} s/d ${f.sampai.take(10)}"
    // Order of the pieces matters: base SQL, then the Where fragments, then the tail. The bound
    // values come only from w, so a `?` placed in the base SQL or the tail would take the wrong
    // value.
    fun <T> q(sql: String, w: Where, tail: String = "", map: (ResultSet) -> T) = db.query(sql + w.sql + tail, *w.args.toTypedArray(), map = map)
    return when (name) {
        "Stock" -> {
            // One row per product and location; the footer counts rows and adds up stock across
            // all locations.
            val w = Where().eq("s.kode", f.barang).eq("b.kode_jenis", f.jenis)
            val rows = q("SELECT s.kode, b.nama, s.lokasi, s.stok FROM stock s LEFT JOIN barang b ON b.kode = s.kode WHERE s.is_deleted = 0", w, " ORDER BY s.kode, s.lokasi") {
                listOf(it.s("kode"), it.s("nama"), it.s("lokasi"), n(it.d("stok"))) to it.d("stok")
            }
            // The footer's second cell holds the row count instead of a name.
            ListReportData("LAPORAN STOCK", "", listOf("Kode", "Nama", "Lokasi", "Stok"), rows.map { it.first },
                listOf("TOTAL", "${rows.size} baris", "", n(rows.sumOf { it.second })))
        }
        "Nilai Stock" -> {
            val w = Where().eq("kode", f.barang).eq("jenis", f.jenis)
            val rows = q("SELECT kode, nama, stok, hpp FROM v_barang WHERE is_deleted = 0", w, " ORDER BY kode") {
                // Value is stock times hpp for each row; the footer adds these unrounded products,
                // not the rounded cells.
                val nilai = it.d("stok") * it.d("hpp")
                listOf(it.s("kode"), it.s("nama"), n(it.d("stok")), n(it.d("hpp")), n(nilai)) to nilai
            }
            ListReportData("LAPORAN NILAI STOCK", "", listOf("Kode", "Nama", "Stok", "HPP", "Nilai"), rows.map { it.first },
                listOf("TOTAL", "", "", "", n(rows.sumOf { it.second })))
        }
        "Opname" -> {
            // The period applies to the header date and the barang filter to the detail lines, so
            // only matching lines of each opname appear.
            val w = Where().period("h.tanggal", f).eq("d.kode_barang", f.barang)
            val rows = q("SELECT h.no_so, h.tanggal, h.id_lokasi, d.kode_barang, d.nama_barang, d.sebelum, d.sekarang, d.selisih, d.total FROM stock_opname_detail d JOIN stock_opname_head h ON h.no_so = d.no_so WHERE h.is_deleted = 0", w, " ORDER BY h.tanggal, h.no_so") {
                listOf(it.s("no_so"), it.s("tanggal").take(10), it.s("id_lokasi"), it.s("kode_barang"), it.s("nama_barang"),
                    n(it.d("sebelum")), n(it.d("sekarang")), n(it.d("selisih")), n(it.d("total"))) to it.d("total")
            }
            ListReportData("LAPORAN STOCK OPNAME", periode, listOf("No SO", "Tanggal", "Lokasi", "Kode", "Barang", "Sebelum", "Sekarang", "Selisih", "Nilai"),
                rows.map { it.first }, listOf("TOTAL", "", "", "", "", "", "", "", n(rows.sumOf { it.second })))
        }
        "Daftar Customer", "Daftar Piutang" -> {
            // One query serves both titles; Daftar Piutang adds `saldo > 0` before the Where
            // fragments, so only customers with an outstanding balance remain.
            val piutang = name == "Daftar Piutang"
            val w = Where().eq("kode", f.customer)
            val rows = q("SELECT kode, nama, alamat, telepon, saldo FROM customer WHERE is_deleted = 0" + (if (piutang) " AND saldo > 0" else ""), w, " ORDER BY nama") {
                listOf(it.s("kode"), it.s("nama"), it.s("alamat"), it.s("telepon"), n(it.d("saldo"))) to it.d("saldo")
            }
            ListReportData(if (piutang) "DAFTAR PIUTANG" else "DAFTAR CUSTOMER", "", listOf("Kode", "Nama", "Alamat", "Telepon", "Saldo"),
                rows.map { it.first }, listOf("TOTAL", "${rows.size} customer", "", "", n(rows.sumOf { it.second })))
        }
        "Daftar Supplier", "Daftar Hutang" -> {
            // Same pattern for suppliers: Daftar Hutang keeps only suppliers whose saldo is above
            // zero.
            val hutang = name == "Daftar Hutang"
            val w = Where().eq("kode", f.supplier)
            val rows = q("SELECT kode, nama, alamat, telepon, saldo FROM supplier WHERE is_deleted = 0" + (if (hutang) " AND saldo > 0" else ""), w, " ORDER BY nama") {
                listOf(it.s("kode"), it.s("nama"), it.s("alamat"), it.s("telepon"), n(it.d("saldo"))) to it.d("saldo")
            }
            ListReportData(if (hutang) "DAFTAR HUTANG" else "DAFTAR SUPPLIER", "", listOf("Kode", "Nama", "Alamat", "Telepon", "Saldo"),
                rows.map { it.first }, listOf("TOTAL", "${rows.size} supplier", "", "", n(rows.sumOf { it.second })))
        }
        "Penerimaan Piutang", "Pembayaran Hutang" -> {
            val piutang = name == "Penerimaan Piutang"
            // The table, the party column and the reference column all switch on the title. The
            // customer or supplier filter is matched against the column named by party.
            val table = if (piutang) "piutang_bayar" else "hutang_bayar"
            val party = if (piutang) "customer" else "supplier"
            val w = Where().period("tanggal", f).eq(party, if (piutang) f.customer else f.supplier).eq("user_id", f.userId)
            // Both tables are aliased to no_ref and nama, so one mapper and one column layout
            // serve either report.
            val rows = q("SELECT no_trx, tanggal, ${if (piutang) "no_jual" else "no_beli"} AS no_ref, nama_$party AS nama, cara, bayar FROM $table WHERE is_deleted = 0", w, " ORDER BY tanggal, no_trx") {
                listOf(it.s("no_trx"), it.s("tanggal").take(10), it.s("no_ref"), it.s("nama"), it.s("cara"), n(it.d("bayar"))) to it.d("bayar")
            }
            ListReportData(if (piutang) "PENERIMAAN PIUTANG" else "PEMBAYARAN HUTANG", periode,
                listOf("No Trx", "Tanggal", if (piutang) "No Jual" else "No Beli", if (piutang) "Customer" else "Supplier", "Cara", "Bayar"),
                rows.map { it.first }, listOf("TOTAL", "", "", "", "", n(rows.sumOf { it.second })))
        }
        "Piutang Jatuh Tempo", "Hutang Jatuh Tempo" -> {
            // Credit notes dated up to the end of the period that their payments have not settled.
            val piutang = name == "Piutang Jatuh Tempo"
            val head = if (piutang) "jual_head" else "beli_head"
            val bayar = if (piutang) "piutang_bayar" else "hutang_bayar"
            val ref = if (piutang) "no_jual" else "no_beli"
            val party = if (piutang) "customer" else "supplier"
            // Uses upTo instead of period, so a credit note dated before dari still appears if it
            // is unpaid at sampai.
            val w = Where().upTo("h.tanggal", f).eq("h.$party", if (piutang) f.customer else f.supplier)
            // The subquery adds up every non-deleted payment of the note, with no date limit, and
            // COALESCE turns "no payments" into 0. The 0.005 tolerance drops notes whose remainder
            // is only a rounding residue. For example, kredit 100000 with dibayar 99999.996 leaves
            // 0.004 and is excluded, while a remainder of 0.01 stays.
            val rows = q(
                "SELECT h.no_trx, h.tanggal, h.nama_$party AS nama, h.kredit, " +
                    "COALESCE((SELECT SUM(p.bayar) FROM $bayar p WHERE p.$ref = h.no_trx AND p.is_deleted = 0), 0) AS dibayar " +
                    "FROM $head h WHERE h.is_deleted = 0 AND COALESCE(h.kredit, 0) > 0", w, " ORDER BY h.tanggal, h.no_trx"
            ) { Triple(listOf(it.s("no_trx"), it.s("tanggal").take(10), it.s("nama")), it.d("kredit"), it.d("dibayar")) }
                .filter { it.second - it.third > 0.005 }
                .map { (cells, kredit, dibayar) -> (cells + listOf(n(kredit), n(dibayar), n(kredit - dibayar))) to (kredit - dibayar) }
            // The subtitle shows only the end date, because dari plays no part here.
            ListReportData(if (piutang) "PIUTANG JATUH TEMPO" else "HUTANG JATUH TEMPO", "Sampai: ${f.sampai.take(10)}",
                listOf("No Trx", "Tanggal", if (piutang) "Customer" else "Supplier", "Kredit", "Dibayar", "Sisa"),
                rows.map { it.first }, listOf("TOTAL", "", "", "", "", n(rows.sumOf { it.second })))
        }
        "Biaya Operasional" -> {
            // Filtered by period and user only; the footer adds up jumlah.
            val w = Where().period("tanggal", f).eq("user_id", f.userId)
            val rows = q("SELECT no_trx, tanggal, nama_biaya, keterangan, jumlah FROM biaya_operasional WHERE is_deleted = 0", w, " ORDER BY tanggal, no_trx") {
                listOf(it.s("no_trx"), it.s("tanggal").take(10), it.s("nama_biaya"), it.s("keterangan"), n(it.d("jumlah"))) to it.d("jumlah")
            }
            ListReportData("LAPORAN BIAYA OPERASIONAL", periode, listOf("No Trx", "Tanggal", "Biaya", "Keterangan", "Jumlah"),
                rows.map { it.first }, listOf("TOTAL", "", "", "", n(rows.sumOf { it.second })))
        }
        "Retur Jual" -> {
            // The customer filter is matched against the customer code column, while the row shows
            // the stored nama_customer.
            val w = Where().period("tanggal", f).eq("customer", f.customer).eq("user_id", f.userId)
            val rows = q("SELECT no_trx, tanggal, no_jual, nama_customer, total FROM retur_jual_head WHERE is_deleted = 0", w, " ORDER BY tanggal, no_trx") {
                listOf(it.s("no_trx"), it.s("tanggal").take(10), it.s("no_jual"), it.s("nama_customer"), n(it.d("total"))) to it.d("total")
            }
            ListReportData("LAPORAN RETUR JUAL", periode, listOf("No Trx", "Tanggal", "No Jual", "Customer", "Total"),
                rows.map { it.first }, listOf("TOTAL", "", "", "", n(rows.sumOf { it.second })))
        }
        "Retur Beli" -> {
            val w = Where().period("tanggal", f).eq("supplier", f.supplier).eq("user_id", f.userId)
            // Purchase returns add up nominal, where sales returns add up total.
            val rows = q("SELECT no_trx, tanggal, no_beli, nama_supplier, nominal FROM retur_beli_head WHERE is_deleted = 0", w, " ORDER BY tanggal, no_trx") {
                listOf(it.s("no_trx"), it.s("tanggal").take(10), it.s("no_beli"), it.s("nama_supplier"), n(it.d("nominal"))) to it.d("nominal")
            }
            ListReportData("LAPORAN RETUR BELI", periode, listOf("No Trx", "Tanggal", "No Beli", "Supplier", "Nominal"),
                rows.map { it.first }, listOf("TOTAL", "", "", "", n(rows.sumOf { it.second })))
        }
        "Group By Nota", "By Nota" -> {
            // One block per note with its lines; the block's total is the sum of its lines.
            val jual = name == "Group By Nota"
            // Group By Nota reads sales tables and By Nota reads purchase tables; price, amount
            // and party follow the same choice.
            val head = if (jual) "jual_head" else "beli_head"
            val detail = if (jual) "jual_detail" else "beli_detail"
            // A sales line counts sub_total less sub_discount. A purchase line uses total_net when
            // present, else hpp times qty less sub_discount. For example, a purchase line with no
            // total_net, hpp 5000, qty 3 and discount 1000 gives 14000.
            val amount = if (jual) "COALESCE(d.sub_total, 0) - COALESCE(d.sub_discount, 0)" else "COALESCE(d.total_net, COALESCE(d.hpp, 0) * COALESCE(d.qty, 0) - COALESCE(d.sub_discount, 0))"
            val price = if (jual) "d.harga" else "d.hpp"
            val party = if (jual) "customer" else "supplier"
            // The barang filter keeps only matching lines, so a note's block and its Total Nota
            // cover those lines alone.
            val w = Where().period("h.tanggal", f).eq("h.$party", if (jual) f.customer else f.supplier).eq("h.user_id", f.userId).eq("d.kode_barang", f.barang)
            data class Line(val noTrx: String, val title: String, val cells: List<String>, val amount: Double)
            val lines = q(
                "SELECT h.no_trx, h.tanggal, h.nama_$party AS nama, d.kode_barang, d.nama_barang, d.qty, $price AS harga, $amount AS jumlah " +
                    "FROM $detail d JOIN $head h ON h.no_trx = d.no_trx WHERE h.is_deleted = 0", w, " ORDER BY h.tanggal, h.no_trx, d.no_urut"
            ) {
                // Each line carries its note's block title: number, date and name, with UMUM when
                // the name is empty. Only the first line's title of each group is used.
                Line(it.s("no_trx"), "${it.s("no_trx")} - ${it.s("tanggal").take(10)} - ${it.s("nama").ifEmpty { "UMUM" }}",
                    listOf(it.s("kode_barang"), it.s("nama_barang"), n(it.d("qty")), n(it.d("harga")), n(it.d("jumlah"))), it.d("jumlah"))
            }
            // groupBy keeps the order in which keys are first seen, so blocks follow date and note
            // order and lines inside a block keep their no_urut order.
            val groups = lines.groupBy { it.noTrx }.values.map { g ->
                ReportGroup(g.first().title, g.map { it.cells }, listOf("Total Nota", "", "", "", n(g.sumOf { it.amount })))
            }
            // The grand total adds up every line, so it equals the sum of the blocks' Total Nota
            // amounts.
            ListReportData(if (jual) "LAPORAN PENJUALAN PER NOTA" else "LAPORAN PEMBELIAN PER NOTA", periode,
                listOf("Kode", "Barang", "Qty", "Harga", "Jumlah"), groups = groups,
                footers = listOf("TOTAL", "${groups.size} nota", "", "", n(lines.sumOf { it.amount })))
        }
        "Group By User" -> {
            // Groups sales headers by user. A NULL user becomes an empty string, so all such sales
            // fall into one row.
            val w = Where().period("tanggal", f).eq("user_id", f.userId).eq("customer", f.customer)
            val rows = q(
                "SELECT COALESCE(user_id, '') AS user_id, COUNT(*) AS jumlah, SUM(COALESCE(tunai, 0)) AS tunai, " +
                    "SUM(COALESCE(non_tunai, 0)) AS non_tunai, SUM(COALESCE(kredit, 0)) AS kredit, SUM(total) AS total FROM jual_head WHERE is_deleted = 0",
                w, " GROUP BY COALESCE(user_id, '') ORDER BY user_id"
            ) {
                // The second list holds the count and the four sums in the same order as cells 1
                // to 5, so the footer's 0..4 loop totals each column. The count is added up as a
                // double and printed through n.
                listOf(it.s("user_id"), it.getInt("jumlah").toString(), n(it.d("tunai")), n(it.d("non_tunai")), n(it.d("kredit")), n(it.d("total"))) to
                    listOf(it.getInt("jumlah").toDouble(), it.d("tunai"), it.d("non_tunai"), it.d("kredit"), it.d("total"))
            }
            ListReportData("LAPORAN PENJUALAN PER USER", periode, listOf("User", "Transaksi", "Tunai", "Non Tunai", "Kredit", "Total"),
                rows.map { it.first }, listOf("TOTAL") + (0..4).map { i -> n(rows.sumOf { it.second[i] }) })
        }
        "By Barang" -> {
            // Purchases only, grouped by product; the supplier filter applies to the header and
            // the product filter to the lines.
            val w = Where().period("h.tanggal", f).eq("h.supplier", f.supplier).eq("d.kode_barang", f.barang)
            // Uses the same amount rule as purchase lines in By Nota, with the biggest amount
            // first; MAX picks one name when a product's lines hold different names.
            val rows = q(
                "SELECT d.kode_barang, MAX(d.nama_barang) AS nama_barang, SUM(COALESCE(d.qty, 0)) AS qty, " +
                    "SUM(COALESCE(d.total_net, COALESCE(d.hpp, 0) * COALESCE(d.qty, 0) - COALESCE(d.sub_discount, 0))) AS jumlah " +
                    "FROM beli_detail d JOIN beli_head h ON h.no_trx = d.no_trx WHERE h.is_deleted = 0",
                w, " GROUP BY d.kode_barang ORDER BY jumlah DESC"
            ) { listOf(it.s("kode_barang"), it.s("nama_barang"), n(it.d("qty")), n(it.d("jumlah"))) to (it.d("qty") to it.d("jumlah")) }
            ListReportData("LAPORAN PEMBELIAN PER BARANG", periode, listOf("Kode", "Barang", "Qty", "Jumlah"), rows.map { it.first },
                listOf("TOTAL", "", n(rows.sumOf { it.second.first }), n(rows.sumOf { it.second.second })))
        }
        "By Supplier" -> {
            val w = Where().period("tanggal", f).eq("supplier", f.supplier)
            // Suppliers with a NULL code merge into one empty-code row. The transaction count is
            // added up as an Int and printed without number formatting.
            val rows = q(
                "SELECT COALESCE(supplier, '') AS supplier, MAX(nama_supplier) AS nama_supplier, COUNT(*) AS jumlah, SUM(total) AS total " +
                    "FROM beli_head WHERE is_deleted = 0", w, " GROUP BY COALESCE(supplier, '') ORDER BY total DESC"
            ) { listOf(it.s("supplier"), it.s("nama_supplier"), it.getInt("jumlah").toString(), n(it.d("total"))) to (it.getInt("jumlah") to it.d("total")) }
            ListReportData("LAPORAN PEMBELIAN PER SUPPLIER", periode, listOf("Kode", "Supplier", "Transaksi", "Total"), rows.map { it.first },
                listOf("TOTAL", "", rows.sumOf { it.second.first }.toString(), n(rows.sumOf { it.second.second })))
        }
        else -> null
    }
}
