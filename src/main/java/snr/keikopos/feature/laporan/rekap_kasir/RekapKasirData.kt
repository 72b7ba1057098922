package snr.keikopos.feature.laporan.rekap_kasir

import snr.keikopos.db.KeikoDatabase

/**
 * The cashier recap of one day. [totalPenjualan] is what the customers pay (lines less both
 * discounts, plus PPN and charge); [tunai] is the cash part, net of change. [kasSeharusnya] is the
 * cash that should be in the drawer: cash sales + receivables paid in cash + cash in − cash out −
 * operating costs − cash refunds.
 */
data class RekapKasir(
    val tanggal: String,
    val userId: String,
    val jumlahTransaksi: Int = 0,
    val totalPenjualan: Double = 0.0,
    val totalDiskon: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunaiPerBank: List<Pair<String, Double>> = emptyList(),
    val kredit: Double = 0.0,
    val penerimaanPiutang: Double = 0.0,
    val kasMasuk: Double = 0.0,
    val kasKeluar: Double = 0.0,
    val biayaOperasional: Double = 0.0,
    val returJual: Double = 0.0
) {
    val nonTunai: Double get() = nonTunaiPerBank.sumOf { it.second }
    /**
     * Only cash movements count here; credit and non-cash sales are left out. For example, 500000
     * + 100000 + 50000 − 20000 − 30000 − 40000 gives 560000.
     */
    val kasSeharusnya: Double get() = tunai + penerimaanPiutang + kasMasuk - kasKeluar - biayaOperasional - returJual
}

/** The recap of [tanggal] (`yyyy-MM-dd`) for [userId], or for every cashier when it is empty. */
fun buildRekapKasir(db: KeikoDatabase, tanggal: String, userId: String): RekapKasir {
    val day = tanggal.take(10)
    // The user filter is appended at the end of every query. Its parameter must therefore come
    // last, which args ensures by adding userId after the given values.
    val byUser = if (userId.isEmpty()) "" else " AND user_id = ?"
    fun args(vararg a: Any?) = (listOf(*a) + (if (userId.isEmpty()) emptyList() else listOf(userId))).toTypedArray()
    // These queries return one row with one column; an empty result counts as 0.
    fun sum(sql: String, vararg a: Any?) = db.query(sql + byUser, *args(*a)) { it.getDouble(1) }.firstOrNull() ?: 0.0
    data class Sale(val bayar: Double, val tunai: Double, val nonTunai: Double, val kredit: Double, val bank: String, val disc: Double)
    val sales = db.query(
        "SELECT total - COALESCE(disc_item, 0) - COALESCE(disc_akhir, 0) + COALESCE(ppn, 0) + COALESCE(charge, 0) AS bayar, " +
            "COALESCE(tunai, 0) AS tn, COALESCE(non_tunai, 0) AS nt, COALESCE(kredit, 0) AS kr, COALESCE(NULLIF(bank, ''), 'NON TUNAI') AS bank, " +
            "COALESCE(disc_item, 0) + COALESCE(disc_akhir, 0) AS disc FROM jual_head WHERE is_deleted = 0 AND substr(tanggal, 1, 10) = ?$byUser", *args(day)
    ) { Sale(it.getDouble("bayar"), it.getDouble("tn"), it.getDouble("nt"), it.getDouble("kr"), it.getString("bank"), it.getDouble("disc")) }
    return RekapKasir(
        tanggal = day,
        userId = userId,
        jumlahTransaksi = sales.size,
        totalPenjualan = sales.sumOf { it.bayar },
        totalDiskon = sales.sumOf { it.disc },
        tunai = sales.sumOf { it.tunai },
        nonTunaiPerBank = sales.filter { it.nonTunai > 0 }.groupBy { it.bank }.map { (bank, s) -> bank to s.sumOf { it.nonTunai } }.sortedBy { it.first },
        kredit = sales.sumOf { it.kredit },
        penerimaanPiutang = sum("SELECT COALESCE(SUM(bayar), 0) FROM piutang_bayar WHERE is_deleted = 0 AND substr(tanggal, 1, 10) = ? AND UPPER(COALESCE(cara, 'TUNAI')) = 'TUNAI'", day),
        kasMasuk = sum("SELECT COALESCE(SUM(jumlah), 0) FROM kas WHERE is_deleted = 0 AND jenis = 'MASUK' AND substr(tanggal, 1, 10) = ?", day),
        kasKeluar = sum("SELECT COALESCE(SUM(jumlah), 0) FROM kas WHERE is_deleted = 0 AND jenis = 'KELUAR' AND substr(tanggal, 1, 10) = ?", day),
        biayaOperasional = sum("SELECT COALESCE(SUM(jumlah), 0) FROM biaya_operasional WHERE is_deleted = 0 AND substr(tanggal, 1, 10) = ?", day),
        returJual = sum("SELECT COALESCE(SUM(total - COALESCE(non_tunai, 0)), 0) FROM retur_jual_head WHERE is_deleted = 0 AND substr(tanggal, 1, 10) = ?", day)
    )
}
