/*
 * Lists every permission key as one flat list of strings, grouped by menu area only in comments.
 * DbSeeder serialises the whole list into the Admin access level it seeds.
 */
package snr.keikopos.data

/** Every permission key a hak akses can grant; a full-rights (Admin) hak akses holds all of them. */
object HakAksesKeys {
    /**
     * DbSeeder writes this list as a JSON array into the hak_akses row "00" with INSERT OR IGNORE.
     * An existing row is kept as it is, so a key added here reaches only tenants seeded
     * afterwards.
     */
    val allKeys: List<String> = listOf(
        // Master data
        "Barang", "Jenis", "Customer", "Supplier", "Users", "Akses", "EDC", "Biaya", "Perusahaan", "Lokasi",
        "CoA", "ConnectedAccount",
        // Transaksi
        "Penjualan", "Pembelian", "ByOperasional", "KasKeluar", "KasMasuk", "ReturJual", "ReturBeli",
        "Piutang", "Hutang", "Penggunaan", "Penyesuaian", "Editing",
        // Akuntansi
        "JurnalUmum", "ProsesJurnal", "JurnalList", "BukuBesar", "LabaRugi", "Neraca",
        // Laporan
        "Dashboard", "LaporanRekapKasir",
        "LPenjualan", "LPembelian", "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian",
        "LCustomer", "LSupplier", "LStock",
        "LSJualNota", "LSJualDetail", "LSJualBarang", "LSJualCustomer", "LSJualUser", "LSJualPayment",
        "LSJualSummary", "LSJualTop",
        "LSBeliNota", "LSBeliBarang", "LSBeliSupplier",
        "LSPiutangDaftar", "LSPiutangBayar", "LSHutangDaftar", "LSHutangBayar",
        "LSCustomerDaftar", "LSSupplierDaftar", "LSProdukDaftar", "LSStockStatus", "LSStokOpname",
    )
}
