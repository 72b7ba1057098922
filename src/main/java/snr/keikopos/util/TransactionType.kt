package snr.keikopos.util

/** Transaction kinds that get a generated number, each with its number prefix. */
enum class TransactionType(val prefix: String) {
    PEMBELIAN("PB"),
    STOCK_OPNAME("SO"),
    TRANSFER_STOCK("TS"),
    PENJUALAN("PJ"),
    KAS_KELUAR("KK"),
    KAS_MASUK("KM"),
    BIAYA_OPERASIONAL("BO"),
    PEMBAYARAN_HUTANG("BH"),
    PENERIMAAN_PIUTANG("PP"),
    JURNAL_UMUM("JU"),
    RETUR_JUAL("RJ"),
    RETUR_BELI("RB"),
}
