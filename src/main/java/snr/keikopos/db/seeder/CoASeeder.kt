/*
 * Seeds a default chart of accounts. A fixed list of headers, each with its accounts, is written
 * into akun_header and akun inside one transaction. Each header's category and group names come
 * from the first digit and the first two digits of its id, looked up in two tables. Inserts skip
 * rows that already exist, so running the seed again changes nothing already stored.
 */
package snr.keikopos.db.seeder

import snr.keikopos.db.KeikoDatabase

/**
 * A standard chart of accounts for a small store. Headers have six-digit ids
 * (category digit, group digit, then the header); accounts are the header id plus three digits.
 */
object CoASeeder {
    /**
     * One header: its six-digit id, its name, its normal balance ("D" or "K") and its accounts as
     * code-to-name pairs.
     */
    private class Header(val id: Int, val nama: String, val saldoNormal: String, val akun: List<Pair<String, String>>)

    /**
     * Category names, keyed by the first digit of a header id.
     */
    private val kategori = mapOf(
        '1' to "Aset", '2' to "Kewajiban", '3' to "Ekuitas", '4' to "Pendapatan",
        '5' to "Harga Pokok Penjualan", '6' to "Beban", '7' to "Pendapatan Lain-lain", '8' to "Beban Lain-lain"
    )

    /**
     * Group names, keyed by the first two digits of a header id. Every header in the list needs
     * its two-digit prefix here.
     */
    private val grup = mapOf(
        "11" to "Aset Lancar", "12" to "Aset Tetap", "21" to "Kewajiban Lancar", "31" to "Modal",
        "41" to "Pendapatan Usaha", "51" to "Harga Pokok Penjualan", "61" to "Beban Operasional",
        "71" to "Pendapatan Lain-lain", "81" to "Beban Lain-lain"
    )

    /**
     * Each account code is its header's id followed by three digits; for example, 111101001 sits
     * under 111101.
     */
    private val headers = listOf(
        Header(111101, "Kas", "D", listOf("111101001" to "Kas Toko", "111101002" to "Kas Kecil")),
        Header(111102, "Bank", "D", listOf("111102001" to "Bank")),
        Header(112101, "Piutang Usaha", "D", listOf("112101001" to "Piutang Dagang")),
        Header(113101, "Persediaan", "D", listOf("113101001" to "Persediaan Barang Dagang")),
        Header(114101, "Pajak Dibayar Dimuka", "D", listOf("114101001" to "PPN Masukan")),
        Header(121101, "Peralatan", "D", listOf("121101001" to "Peralatan Toko")),
        Header(121201, "Akumulasi Penyusutan", "K", listOf("121201001" to "Akumulasi Penyusutan Peralatan")),
        Header(211101, "Hutang Usaha", "K", listOf("211101001" to "Hutang Dagang")),
        Header(212101, "Hutang Pajak", "K", listOf("212101001" to "PPN Keluaran")),
        Header(311101, "Modal", "K", listOf("311101001" to "Modal Pemilik", "311101002" to "Prive")),
        Header(312101, "Laba", "K", listOf("312101001" to "Laba Ditahan", "312101002" to "Laba Tahun Berjalan")),
        Header(411101, "Penjualan", "K", listOf("411101001" to "Penjualan Barang")),
        Header(411201, "Retur dan Potongan Penjualan", "D", listOf("411201001" to "Retur Penjualan", "411201002" to "Potongan Penjualan")),
        Header(511101, "Harga Pokok Penjualan", "D", listOf("511101001" to "HPP Barang Dagang")),
        Header(511201, "Penyesuaian Persediaan", "D", listOf("511201001" to "Selisih Stok Opname")),
        Header(511301, "Retur dan Potongan Pembelian", "K", listOf("511301001" to "Retur Pembelian", "511301002" to "Potongan Pembelian")),
        Header(
            611101, "Beban Operasional", "D", listOf(
                "611101001" to "Beban Gaji",
                "611101002" to "Beban Listrik dan Air",
                "611101003" to "Beban Sewa",
                "611101004" to "Beban Telepon dan Internet",
                "611101005" to "Beban Transportasi",
                "611101006" to "Beban Perlengkapan",
                "611101007" to "Beban Operasional Lain-lain"
            )
        ),
        Header(711101, "Pendapatan Lain-lain", "K", listOf("711101001" to "Pendapatan Lain-lain", "711101002" to "Pendapatan Charge")),
        Header(811101, "Beban Lain-lain", "D", listOf("811101001" to "Beban Administrasi Bank", "811101002" to "Beban Lain-lain")),
    )

    /**
     * Adds the standard headers and accounts that are missing; rows already there (perhaps edited)
     * stay as they are. Seeded rows count as synced with time 0, so the server's copy always wins.
     */
    fun seed(db: KeikoDatabase) = db.transaction {
        // Each header is inserted before its accounts, so every account's header_id points at a
        // header written in the same pass.
        headers.forEach { h ->
            val kode = h.id.toString()
            // Example: 111102 gives kode "111102", the category for '1' ("Aset"), kode_grup "11"
            // and the group "Aset Lancar". getValue throws when a prefix is missing from either
            // map, which ends the seed with an exception.
            db.execute(
                """INSERT OR IGNORE INTO akun_header (id, nama, kategori, kode_grup, grup, saldo_normal, is_synced, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?, 1, 0)""",
                h.id, h.nama, kategori.getValue(kode[0]), kode.take(2), grup.getValue(kode.take(2)), h.saldoNormal
            )
            // Account codes stay strings, while header_id takes the header's Int id. INSERT OR
            // IGNORE leaves an existing account with the same key untouched.
            h.akun.forEach { (akunKode, nama) ->
                db.execute(
                    "INSERT OR IGNORE INTO akun (kode, nama, header_id, is_synced, updated_at) VALUES (?, ?, ?, 1, 0)",
                    akunKode, nama, h.id
                )
            }
        }
    }
}
