/*
 * Reads the sales of a date period for the reports. One call gives the sale headers and the other
 * gives their lines. Both filter on the same header condition, so the lines match the headers
 * returned. Both ends of the period are cut to ten characters and compared as text with the first
 * ten characters of tanggal. That text order is the date order for 'yyyy-MM-dd', so a tanggal that
 * has a time part still falls on its own day.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.doubleOrNull
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.intOrNull

/** Sales read for the reports. [from] and [to] are dates 'yyyy-MM-dd' (longer values are cut), both included. */
class JualDao(private val db: KeikoDatabase) {
    /** The sales (not deleted) dated in the period, oldest first. */
    fun selectHeadsByPeriod(from: String, to: String): List<JualHeadEntity> = db.query(
        """SELECT no_trx, tanggal, customer, nama_customer, user_id, total, disc_akhir, charge, tunai, non_tunai, bank
            FROM jual_head WHERE is_deleted = 0 AND substr(tanggal, 1, 10) BETWEEN ? AND ?
            ORDER BY tanggal, no_trx""",
        from.take(10), to.take(10)
    ) {
        // total is read with getDouble, so a NULL total becomes 0.0 under JDBC. The optional
        // amounts are read with doubleOrNull and stay null, which keeps an unset amount apart from
        // a zero one.
        JualHeadEntity(
            noTrx = it.getString("no_trx"),
            tanggal = it.getString("tanggal"),
            customer = it.getString("customer"),
            namaCustomer = it.getString("nama_customer"),
            userId = it.getString("user_id"),
            total = it.getDouble("total"),
            discAkhir = it.doubleOrNull("disc_akhir"),
            charge = it.doubleOrNull("charge"),
            tunai = it.doubleOrNull("tunai"),
            nonTunai = it.doubleOrNull("non_tunai"),
            bank = it.getString("bank")
        )
    }

    /** The lines of the sales that [selectHeadsByPeriod] gives for the same period. */
    fun selectDetailsByPeriod(from: String, to: String): List<JualDetailEntity> = db.query(
        """SELECT d.id, d.no_trx, d.kode_barang, d.nama_barang, d.qty, d.satuan, d.harga, d.sub_discount,
                d.sub_total, d.sub_hpp, d.bkp
            FROM jual_detail d JOIN jual_head h ON h.no_trx = d.no_trx
            WHERE h.is_deleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ?
            ORDER BY d.no_trx, d.no_urut""",
        from.take(10), to.take(10)
    ) {
        // Lines are ordered by no_trx and then no_urut, not by date as the heads are, so callers
        // match lines to heads by noTrx. Only the head's deleted flag is checked.
        JualDetailEntity(
            id = it.getString("id"),
            noTrx = it.getString("no_trx"),
            kodeBarang = it.getString("kode_barang"),
            namaBarang = it.getString("nama_barang"),
            qty = it.doubleOrNull("qty"),
            satuan = it.getString("satuan"),
            harga = it.doubleOrNull("harga"),
            subDiscount = it.doubleOrNull("sub_discount"),
            subTotal = it.doubleOrNull("sub_total"),
            subHpp = it.doubleOrNull("sub_hpp"),
            bkp = it.intOrNull("bkp")
        )
    }
}
