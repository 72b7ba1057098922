/*
 * Reads three lists for one user through todayRows, each on the IO dispatcher and inside
 * runCatching, so a database failure comes back as a failed Result instead of an exception. The
 * SQL aliases rename columns to the snake_case forms of the model fields, e.g. kredit AS bayar
 * fills bayar.
 */
package snr.keikopos.models.piutang

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.repository.todayRows

/** Today's credit sales, credit purchases and receivable payments of one user, for the dashboard. */
class PiutangRepository(private val db: KeikoDatabase = DatabaseHelper.database) {
    suspend fun getTodayCreditSales(userId: String): Result<List<PiutangModel>> = withContext(Dispatchers.IO) {
        runCatching {
            // COALESCE counts a null kredit as 0, so only undeleted sales with an unpaid credit
            // part are listed.
            db.todayRows<PiutangModel>(
                "SELECT no_trx, nama_customer AS nama_pelanggan, kredit AS bayar FROM jual_head " +
                    "WHERE COALESCE(kredit, 0) > 0 AND is_deleted = 0", userId
            )
        }
    }

    suspend fun getTodayCreditBuys(userId: String): Result<List<HutangModel>> = withContext(Dispatchers.IO) {
        runCatching {
            db.todayRows<HutangModel>(
                "SELECT no_trx, nama_supplier, kredit AS bayar FROM beli_head WHERE COALESCE(kredit, 0) > 0 AND is_deleted = 0",
                userId
            )
        }
    }

    suspend fun getTodayPaymentsPiutang(userId: String): Result<List<BayarPiutangModel>> = withContext(Dispatchers.IO) {
        runCatching {
            // Unlike the two queries above, this one has no kredit filter, so every undeleted
            // payment row is passed to todayRows.
            db.todayRows<BayarPiutangModel>("SELECT no_trx, cara, bayar FROM piutang_bayar WHERE is_deleted = 0", userId)
        }
    }
}
