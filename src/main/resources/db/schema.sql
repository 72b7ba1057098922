-- KeikoPOS local database (SQLite). Applied on every open; every statement is idempotent.
-- Dates are TEXT 'yyyy-MM-dd HH:mm:ss'. Every table carries is_synced (0 = local change not yet
-- uploaded, 1 = same as the server) and updated_at (epoch millis of the last change).

-- ── Master data ─────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS jenis (
    kode TEXT PRIMARY KEY NOT NULL,
    nama TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS lokasi (
    kode TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    nama TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS barang (
    kode TEXT PRIMARY KEY NOT NULL,
    nama TEXT,
    kode_jenis TEXT,
    supplier TEXT,
    satuan TEXT,
    hpp REAL,
    harga REAL,
    harga_grosir REAL,
    harga_special REAL,
    stok_min REAL,
    status INTEGER NOT NULL DEFAULT 1,
    bkp INTEGER NOT NULL DEFAULT 0,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS barang_multi_price (
    id TEXT PRIMARY KEY NOT NULL,
    kode_barang TEXT NOT NULL,
    satuan TEXT,
    qty REAL,
    harga REAL,
    harga_gab REAL,
    lokasi TEXT,
    barcode TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_barang_multi_price_barang ON barang_multi_price (kode_barang);

-- Stock of one item at one location.
CREATE TABLE IF NOT EXISTS stock (
    kode TEXT NOT NULL,
    lokasi TEXT NOT NULL,
    stok REAL NOT NULL DEFAULT 0,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (kode, lokasi)
);

-- Items with their total stock over all locations.
CREATE VIEW IF NOT EXISTS v_barang AS
SELECT b.kode, b.nama, b.kode_jenis AS jenis, b.supplier, b.satuan, b.hpp, b.harga,
       b.harga_grosir, b.harga_special, b.stok_min, b.status, b.is_deleted, b.bkp,
       COALESCE((SELECT SUM(s.stok) FROM stock s WHERE s.kode = b.kode AND s.is_deleted = 0), 0) AS stok
FROM barang b;

CREATE TABLE IF NOT EXISTS customer (
    kode TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    nama TEXT NOT NULL DEFAULT '',
    alamat TEXT NOT NULL DEFAULT '',
    region TEXT,
    telepon TEXT NOT NULL DEFAULT '',
    email TEXT,
    tipe_harga TEXT,
    npwp TEXT,
    saldo_awal REAL,
    saldo REAL NOT NULL DEFAULT 0,
    point REAL,
    non_point INTEGER,
    registered TEXT,
    updated TEXT,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS supplier (
    kode TEXT PRIMARY KEY NOT NULL,
    nama TEXT NOT NULL DEFAULT '',
    alamat TEXT,
    telepon TEXT,
    saldo REAL NOT NULL DEFAULT 0,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS edc (
    no_account TEXT PRIMARY KEY NOT NULL,
    bank TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Cost types; the first six characters of kode hold the account header id.
CREATE TABLE IF NOT EXISTS biaya (
    kode TEXT PRIMARY KEY NOT NULL,
    nama TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Local users; level is the hak_akses.level that grants their rights.
CREATE TABLE IF NOT EXISTS users (
    id TEXT PRIMARY KEY NOT NULL,
    user_id TEXT NOT NULL,
    user_name TEXT NOT NULL,
    password TEXT NOT NULL DEFAULT '',
    level TEXT,
    no_hp TEXT,
    is_active INTEGER NOT NULL DEFAULT 1,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Access levels; akses is a JSON list of the permitted menu keys.
CREATE TABLE IF NOT EXISTS hak_akses (
    id TEXT PRIMARY KEY NOT NULL,
    level TEXT NOT NULL,
    akses TEXT NOT NULL DEFAULT '[]',
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- The company (store); logo is base64 image data.
CREATE TABLE IF NOT EXISTS perusahaan (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    na_per TEXT NOT NULL,
    alamat TEXT,
    tlp TEXT,
    npwp TEXT,
    logo TEXT NOT NULL DEFAULT '',
    is_synced INTEGER NOT NULL DEFAULT 1,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS bounded_device (
    bounded_device_id TEXT PRIMARY KEY NOT NULL,
    device_id TEXT NOT NULL,
    terminal_id TEXT NOT NULL,
    platform TEXT NOT NULL DEFAULT '',
    device_name TEXT,
    is_active INTEGER NOT NULL DEFAULT 1,
    last_updated INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Server-wide key/value settings, e.g. VERSI_UPDATE.
CREATE TABLE IF NOT EXISTS setting (
    key TEXT PRIMARY KEY NOT NULL,
    value TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- ── Sales ───────────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS jual_head (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    customer TEXT,
    nama_customer TEXT,
    user_id TEXT,
    terminal_id TEXT,
    lokasi TEXT,
    total REAL NOT NULL DEFAULT 0,
    disc_akhir REAL,
    charge REAL,
    tunai REAL,
    non_tunai REAL,
    bank TEXT,
    kredit REAL,
    disc_item REAL,
    ppn REAL,
    no_kartu TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS jual_detail (
    id TEXT PRIMARY KEY NOT NULL,
    no_trx TEXT NOT NULL,
    no_urut INTEGER NOT NULL DEFAULT 0,
    tanggal TEXT,
    kode_barang TEXT,
    nama_barang TEXT,
    qty REAL,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL,
    harga REAL,
    hpp REAL,
    sub_discount REAL,
    sub_total REAL,
    sub_hpp REAL,
    bkp INTEGER,
    kode_lokasi TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_jual_detail_trx ON jual_detail (no_trx);

-- Sales saved as pending at the till, to be finished later; details holds the lines as JSON.
-- Kept on this machine only: a pending sale has moved no stock.
CREATE TABLE IF NOT EXISTS jual_pending (
    no_trx TEXT PRIMARY KEY NOT NULL,
    tanggal TEXT,
    customer TEXT,
    nama_customer TEXT,
    user_id TEXT,
    lokasi TEXT,
    total REAL NOT NULL DEFAULT 0,
    disc_akhir REAL,
    disc_item REAL,
    ppn REAL,
    details TEXT NOT NULL DEFAULT '[]',
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS retur_jual_head (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    no_jual TEXT,
    customer TEXT,
    nama_customer TEXT,
    user_id TEXT,
    total REAL NOT NULL DEFAULT 0,
    tunai REAL,
    non_tunai REAL,
    bank TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS retur_jual_detail (
    id TEXT PRIMARY KEY NOT NULL,
    no_trx TEXT NOT NULL,
    no_urut INTEGER NOT NULL DEFAULT 0,
    kode_barang TEXT,
    nama_barang TEXT,
    qty REAL,
    satuan TEXT,
    harga REAL,
    sub_harga REAL,
    hpp REAL,
    bkp INTEGER,
    kode_lokasi TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_retur_jual_detail_trx ON retur_jual_detail (no_trx);

-- Voided sales and drafts.
CREATE TABLE IF NOT EXISTS void_log (
    id TEXT PRIMARY KEY NOT NULL,
    tanggal TEXT,
    void_type TEXT,
    no_trx TEXT NOT NULL DEFAULT '',
    total REAL NOT NULL DEFAULT 0,
    total_item INTEGER NOT NULL DEFAULT 0,
    nama_customer TEXT,
    alasan TEXT,
    user_id TEXT,
    authorized_by TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Discounts or prices changed at the till with a supervisor's approval.
CREATE TABLE IF NOT EXISTS discount_override_log (
    id TEXT PRIMARY KEY NOT NULL,
    tanggal TEXT,
    no_trx TEXT,
    kode_barang TEXT,
    harga_awal REAL,
    harga_baru REAL,
    discount REAL,
    user_id TEXT,
    authorized_by TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- ── Purchases ───────────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS beli_head (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    supplier TEXT,
    nama_supplier TEXT,
    user_id TEXT,
    total REAL NOT NULL DEFAULT 0,
    disc_akhir REAL,
    tunai REAL,
    non_tunai REAL,
    bank TEXT,
    kredit REAL,
    jatuh_tempo TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS beli_detail (
    id TEXT PRIMARY KEY NOT NULL,
    no_trx TEXT NOT NULL,
    no_urut INTEGER NOT NULL DEFAULT 0,
    trans_date TEXT,
    kode_barang TEXT,
    nama_barang TEXT,
    hpp REAL,
    qty REAL,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL,
    sub_discount REAL,
    total_net REAL,
    kode_lokasi TEXT NOT NULL DEFAULT '',
    bkp INTEGER,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_beli_detail_trx ON beli_detail (no_trx);

CREATE TABLE IF NOT EXISTS retur_beli_head (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    no_beli TEXT,
    supplier TEXT,
    nama_supplier TEXT,
    user_id TEXT,
    nominal REAL,
    tunai REAL,
    non_tunai REAL,
    bank TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS retur_beli_detail (
    id TEXT PRIMARY KEY NOT NULL,
    no_trx TEXT NOT NULL,
    no_urut INTEGER NOT NULL DEFAULT 0,
    kode_barang TEXT,
    nama_barang TEXT,
    qty REAL,
    satuan TEXT,
    harga REAL,
    sub_harga REAL,
    sub_total REAL,
    bkp INTEGER,
    reason TEXT,
    kode_lokasi TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_retur_beli_detail_trx ON retur_beli_detail (no_trx);

-- ── Stock movements ─────────────────────────────────────────────────────────

CREATE TABLE IF NOT EXISTS transfer_stock_head (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    lokasi_asal TEXT,
    lokasi_tujuan TEXT,
    total_barang REAL NOT NULL DEFAULT 0,
    jumlah_item INTEGER NOT NULL DEFAULT 0,
    keterangan TEXT,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS transfer_stock_detail (
    id TEXT PRIMARY KEY NOT NULL,
    no_trx TEXT NOT NULL,
    no_urut INTEGER NOT NULL DEFAULT 0,
    tanggal TEXT,
    kode_barang TEXT,
    nama_barang TEXT,
    hpp REAL,
    qty REAL,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL NOT NULL DEFAULT 1,
    lokasi_asal TEXT,
    lokasi_tujuan TEXT,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_transfer_stock_detail_trx ON transfer_stock_detail (no_trx);

-- Stock count (opname): the head of one count and its lines, one per item.
CREATE TABLE IF NOT EXISTS stock_opname_head (
    no_so TEXT PRIMARY KEY NOT NULL,
    tanggal TEXT,
    id_lokasi TEXT,
    keterangan TEXT,
    create_by TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS stock_opname_detail (
    id TEXT PRIMARY KEY NOT NULL,
    no_so TEXT NOT NULL,
    kode_barang TEXT,
    nama_barang TEXT,
    sebelum REAL,
    sekarang REAL,
    selisih REAL,
    hpp REAL,
    total REAL,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_stock_opname_detail_so ON stock_opname_detail (no_so);

-- ── Cash, costs, receivables and debts ──────────────────────────────────────

-- Cash in (jenis 'MASUK') and cash out (jenis 'KELUAR').
CREATE TABLE IF NOT EXISTS kas (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    jenis TEXT NOT NULL,
    kode_akun TEXT,
    keterangan TEXT,
    jumlah REAL NOT NULL DEFAULT 0,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS biaya_operasional (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    kode_biaya TEXT,
    nama_biaya TEXT,
    jumlah REAL NOT NULL DEFAULT 0,
    keterangan TEXT,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Receivable payments received from customers.
CREATE TABLE IF NOT EXISTS piutang_bayar (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    no_jual TEXT,
    customer TEXT,
    nama_customer TEXT,
    bayar REAL NOT NULL DEFAULT 0,
    cara TEXT,
    bank TEXT,
    keterangan TEXT,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Debt payments made to suppliers.
CREATE TABLE IF NOT EXISTS hutang_bayar (
    no_trx TEXT PRIMARY KEY NOT NULL,
    id TEXT NOT NULL DEFAULT '',
    tanggal TEXT,
    no_beli TEXT,
    supplier TEXT,
    nama_supplier TEXT,
    bayar REAL NOT NULL DEFAULT 0,
    cara TEXT,
    bank TEXT,
    keterangan TEXT,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- ── Accounting ──────────────────────────────────────────────────────────────

-- Account headers; id is the six-digit header code, e.g. 111102 (Bank). The first digit is the
-- category (1 Aset … 8 Beban Lain-lain), the first two the group.
CREATE TABLE IF NOT EXISTS akun_header (
    id INTEGER PRIMARY KEY NOT NULL,
    nama TEXT NOT NULL,
    kategori TEXT NOT NULL,
    kode_grup TEXT NOT NULL,
    grup TEXT NOT NULL,
    saldo_normal TEXT NOT NULL DEFAULT 'D',
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Accounts; kode is the header id followed by a suffix, e.g. 111101001.
CREATE TABLE IF NOT EXISTS akun (
    kode TEXT PRIMARY KEY NOT NULL,
    nama TEXT NOT NULL,
    header_id INTEGER NOT NULL,
    is_active INTEGER NOT NULL DEFAULT 1,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- The account each kind of transaction posts to, e.g. PENJUALAN -> 411101001.
CREATE TABLE IF NOT EXISTS connected_account (
    kode TEXT PRIMARY KEY NOT NULL,
    nama TEXT NOT NULL,
    kode_akun TEXT NOT NULL,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- Journal lines; the lines of one entry share no_jurnal. sumber is JURNAL_UMUM for a manual entry,
-- else the kind of transaction no_ref that the journal processing posted.
CREATE TABLE IF NOT EXISTS jurnal (
    id TEXT PRIMARY KEY NOT NULL,
    no_jurnal TEXT NOT NULL,
    tanggal TEXT,
    sumber TEXT,
    no_ref TEXT,
    kode_akun TEXT NOT NULL,
    keterangan TEXT,
    debet REAL NOT NULL DEFAULT 0,
    kredit REAL NOT NULL DEFAULT 0,
    user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_jurnal_no ON jurnal (no_jurnal);
CREATE INDEX IF NOT EXISTS idx_jurnal_tanggal ON jurnal (tanggal);
