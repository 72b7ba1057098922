package snr.keikopos.feature.laporan.ppn

import snr.keikopos.data.AppSettingService
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.transaksi.penjualan.DEFAULT_PPN_RATE
import snr.keikopos.feature.transaksi.penjualan.ppnRateOf

/** Output VAT (PPN keluaran, from sales) or input VAT (PPN masukan, from purchases). */
enum class PpnReportType { KELUARAN, MASUKAN }

/** One note with a taxable part: [dpp] is the tax base, [ppn] the tax on it. */
data class PpnRow(val noTrx: String, val tanggal: String, val nama: String, val dpp: Double, val ppn: Double)

data class PpnReport(val type: PpnReportType, val dari: String, val sampai: String, val tarif: Double, val rows: List<PpnRow>) {
    val totalDpp: Double get() = rows.sumOf { it.dpp }
    val totalPpn: Double get() = rows.sumOf { it.ppn }
}

/** The PPN rate in percent: the settings' `ppn_flag` read as the register reads it ([ppnRateOf]), else 11. */
fun defaultPpnRate(): Double = ppnRateOf(AppSettingService().getItem("ppn_flag")).takeIf { it > 0 } ?: DEFAULT_PPN_RATE

/**
 * The PPN of the notes dated [dari]..[sampai] (`yyyy-MM-dd`, both included). As at the till, the tax
 * base of a note is its BKP lines (bkp = 1) net of their own discounts, and the tax is base × [tarif] / 100
 * on top; a sale keeps the PPN saved with it where it has one. Notes without a BKP line are left out.
 */
fun buildPpnReport(db: KeikoDatabase, type: PpnReportType, dari: String, sampai: String, tarif: Double): PpnReport {
    // The inner join with the `d.bkp = 1` filter drops notes with no BKP line. GROUP BY then gives
    // one row per note, with the tax base summed over its BKP lines.
    val sql = when (type) {
        PpnReportType.KELUARAN ->
            "SELECT h.no_trx, h.tanggal, COALESCE(h.nama_customer, 'UMUM') AS nama, h.ppn AS ppn_simpan, " +
                "SUM(COALESCE(d.sub_total, 0) - COALESCE(d.sub_discount, 0)) AS dpp " +
                "FROM jual_head h JOIN jual_detail d ON d.no_trx = h.no_trx "
        // Purchases store no PPN (ppn_simpan is NULL), so their tax is always base × tarif. A
        // line's base is total_net when set, else hpp × qty less its discount.
        PpnReportType.MASUKAN ->
            "SELECT h.no_trx, h.tanggal, COALESCE(h.nama_supplier, 'UMUM') AS nama, NULL AS ppn_simpan, " +
                "SUM(COALESCE(d.total_net, COALESCE(d.hpp, 0) * COALESCE(d.qty, 0) - COALESCE(d.sub_discount, 0))) AS dpp " +
                "FROM beli_head h JOIN beli_detail d ON d.no_trx = h.no_trx "
    } + "WHERE h.is_deleted = 0 AND d.bkp = 1 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ? " +
        "GROUP BY h.no_trx, h.tanggal, nama ORDER BY h.tanggal, h.no_trx"
    // Only the date part of each bound is used. ISO dates compare correctly as text, so BETWEEN
    // includes both days.
    val rows = db.query(sql, dari.take(10), sampai.take(10)) {
        val dpp = it.getDouble("dpp")
        // getDouble gives 0 for SQL NULL, so wasNull tells a saved 0 from no saved PPN. Only the
        // missing case is computed: base 100000 at tarif 11 gives 11000.
        val saved = it.getDouble("ppn_simpan").takeUnless { _ -> it.wasNull() }
        PpnRow(it.getString("no_trx"), it.getString("tanggal") ?: "", it.getString("nama"), dpp, saved ?: (dpp * tarif / 100.0))
    }
    return PpnReport(type, dari.take(10), sampai.take(10), tarif, rows)
}
