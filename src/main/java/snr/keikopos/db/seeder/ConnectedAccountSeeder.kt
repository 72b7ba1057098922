/*
 * Seeds the default link from each transaction kind to its posting account into connected_account.
 * The writes run inside one transaction and skip kinds that are already present.
 */
package snr.keikopos.db.seeder

import snr.keikopos.db.KeikoDatabase

/** The account each kind of transaction posts to by default (codes from [CoASeeder]). */
object ConnectedAccountSeeder {
    /**
     * Each triple is the kind code, its display name and an account code. Every account code here
     * is one that CoASeeder seeds, and PERSEDIAAN and PEMBELIAN share 113101001.
     */
    private val defaults = listOf(
        Triple("KAS", "Kas", "111101001"),
        Triple("BANK", "Bank / Non Tunai", "111102001"),
        Triple("PIUTANG", "Piutang Usaha", "112101001"),
        Triple("PERSEDIAAN", "Persediaan Barang", "113101001"),
        Triple("PEMBELIAN", "Pembelian Barang", "113101001"),
        Triple("PPN_MASUKAN", "PPN Masukan", "114101001"),
        Triple("HUTANG", "Hutang Usaha", "211101001"),
        Triple("PPN_KELUARAN", "PPN Keluaran", "212101001"),
        Triple("MODAL", "Modal", "311101001"),
        Triple("LABA_DITAHAN", "Laba Ditahan", "312101001"),
        Triple("PENJUALAN", "Penjualan", "411101001"),
        Triple("RETUR_PENJUALAN", "Retur Penjualan", "411201001"),
        Triple("POTONGAN_PENJUALAN", "Potongan Penjualan", "411201002"),
        Triple("HPP", "Harga Pokok Penjualan", "511101001"),
        Triple("SELISIH_STOK", "Selisih Stok Opname", "511201001"),
        Triple("RETUR_PEMBELIAN", "Retur Pembelian", "511301001"),
        Triple("POTONGAN_PEMBELIAN", "Potongan Pembelian", "511301002"),
        Triple("BIAYA", "Beban Operasional", "611101007"),
        Triple("CHARGE", "Pendapatan Charge", "711101002"),
    )

    /** Adds the missing defaults; existing mappings (perhaps changed by the user) stay as they are. */
    fun seed(db: KeikoDatabase) = db.transaction {
        // As in CoASeeder, rows are stored as synced with updated_at 0. INSERT OR IGNORE keeps any
        // mapping already stored under the same kode.
        defaults.forEach { (kode, nama, akun) ->
            db.execute(
                "INSERT OR IGNORE INTO connected_account (kode, nama, kode_akun, is_synced, updated_at) VALUES (?, ?, ?, 1, 0)",
                kode, nama, akun
            )
        }
    }
}
