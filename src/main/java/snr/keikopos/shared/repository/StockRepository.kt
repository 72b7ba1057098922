package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper

/** Stock warnings for the main screen. */
class StockRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /** Number of live items below their minimum stock at [lokasi]; "" counts their total stock. */
    suspend fun getStockMinimumByLokasi(lokasi: String): Int = withContext(Dispatchers.IO) {
        // Blank lokasi reads stok from v_barang; a location reads that location's live stock row,
        // a missing row counting as 0. Items with stok_min 0 never count.
        val sql = if (lokasi.isBlank()) {
            "SELECT COUNT(*) FROM v_barang WHERE is_deleted = 0 AND stok_min > 0 AND stok < stok_min"
        } else {
            "SELECT COUNT(*) FROM barang b WHERE b.is_deleted = 0 AND b.stok_min > 0 AND COALESCE((SELECT s.stok " +
                "FROM stock s WHERE s.kode = b.kode AND s.lokasi = ? AND s.is_deleted = 0), 0) < b.stok_min"
        }
        ctx.db.query(sql, *(if (lokasi.isBlank()) emptyArray() else arrayOf(lokasi))) { it.getInt(1) }.first()
    }

    /** Number of credit purchases up to [now] ("yyyy-MM-dd HH:mm:ss") not yet paid in full. */
    suspend fun getTagihanTransaksi(now: String): Int = withContext(Dispatchers.IO) {
        // Payments are summed from live hutang_bayar rows, none meaning 0 paid. tanggal is
        // compared as text, so [now] must use the same format.
        ctx.db.query(
            "SELECT COUNT(*) FROM beli_head b WHERE b.is_deleted = 0 AND COALESCE(b.kredit, 0) > 0 AND b.tanggal <= ? " +
                "AND COALESCE((SELECT SUM(h.bayar) FROM hutang_bayar h WHERE h.no_beli = b.no_trx AND h.is_deleted = 0), 0) < b.kredit",
            now
        ) { it.getInt(1) }.first()
    }
}
