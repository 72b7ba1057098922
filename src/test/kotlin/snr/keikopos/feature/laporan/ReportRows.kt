/*
 * Points the app's own database at a temporary home, and writes sales and purchases into a
 * database as header and detail rows. sale and purchase work out the header total from the lines
 * and write one detail row per line, with ids noTrx-0, noTrx-1 and so on. Both default to the
 * app's database but accept another one, which lets a test write into its own.
 */
package snr.keikopos.feature.laporan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import java.nio.file.Files
import java.util.UUID

/** The app's database in a temporary data directory (unless one was set), and rows put into it directly. */
object ReportRows {
    /**
     * Runs on first use of this object, so keikopos.home is set before db is read for the first
     * time.
     */
    init {
        if (System.getProperty("keikopos.home") == null) {
            System.setProperty("keikopos.home", Files.createTempDirectory("keikopos-report").toString())
        }
    }

    /**
     * A getter, so each read returns whatever DatabaseHelper holds at that moment.
     */
    val db: KeikoDatabase get() = DatabaseHelper.database

    /** A code unique to this run, so rows of one test never meet another's. */
    fun uid(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

    /**
     * sale prices a line by harga and purchase by hpp. disc is taken off the line's amount, and
     * bkp is written as given.
     */
    class Line(val kode: String, val nama: String, val qty: Double, val harga: Double, val hpp: Double, val bkp: Int = 0, val disc: Double = 0.0)

    fun sale(
        noTrx: String, tanggal: String, lines: List<Line>, tunai: Double = 0.0, nonTunai: Double = 0.0, kredit: Double = 0.0,
        customer: String? = null, namaCustomer: String? = null, user: String = "kasir1", db: KeikoDatabase = this.db
    ) {
        // The header total nets each discount, for example 2 × 50.000 − 10.000 = 90.000, while the
        // detail keeps sub_total gross and puts the discount in sub_discount.
        val total = lines.sumOf { it.qty * it.harga - it.disc }
        db.execute(
            "INSERT INTO jual_head (no_trx, tanggal, customer, nama_customer, user_id, total, disc_akhir, charge, tunai, non_tunai, kredit) VALUES (?,?,?,?,?,?,0,0,?,?,?)",
            noTrx, tanggal, customer, namaCustomer, user, total, tunai, nonTunai, kredit
        )
        // no_urut counts from 1, while the id suffix counts from 0.
        lines.forEachIndexed { i, l ->
            db.execute(
                "INSERT INTO jual_detail (id, no_trx, no_urut, tanggal, kode_barang, nama_barang, qty, satuan, harga, hpp, sub_discount, sub_total, sub_hpp, bkp) VALUES (?,?,?,?,?,?,?,'PCS',?,?,?,?,?,?)",
                "$noTrx-$i", noTrx, i + 1, tanggal, l.kode, l.nama, l.qty, l.harga, l.hpp, l.disc, l.qty * l.harga, l.qty * l.hpp, l.bkp
            )
        }
    }

    fun purchase(
        noTrx: String, tanggal: String, lines: List<Line>, supplier: String, namaSupplier: String, tunai: Double = 0.0, kredit: Double = 0.0,
        user: String = "kasir1", db: KeikoDatabase = this.db
    ) {
        // Purchases are priced by hpp, for example 2 × 30.000 − 5.000 = 55.000. Unlike sale,
        // purchase writes each detail's total_net already net of its discount.
        val total = lines.sumOf { it.qty * it.hpp - it.disc }
        db.execute(
            "INSERT INTO beli_head (no_trx, tanggal, supplier, nama_supplier, user_id, total, tunai, kredit) VALUES (?,?,?,?,?,?,?,?)",
            noTrx, tanggal, supplier, namaSupplier, user, total, tunai, kredit
        )
        lines.forEachIndexed { i, l ->
            db.execute(
                "INSERT INTO beli_detail (id, no_trx, no_urut, trans_date, kode_barang, nama_barang, hpp, qty, satuan, sub_discount, total_net, bkp) VALUES (?,?,?,?,?,?,?,?,'PCS',?,?,?)",
                "$noTrx-$i", noTrx, i + 1, tanggal, l.kode, l.nama, l.hpp, l.qty, l.disc, l.qty * l.hpp - l.disc, l.bkp
            )
        }
    }
}
