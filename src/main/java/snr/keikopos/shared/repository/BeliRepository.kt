package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel

/** Purchases and debt payments. */
class BeliRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    suspend fun uploadUnsynced() {
        (BELI_TABLES + STOCK).forEach { sync.upload(it) }
    }

    suspend fun deleteTransaction(noTrx: String) = withContext(Dispatchers.IO) { db.markDeleted("beli_head", "no_trx", noTrx, true) }

    suspend fun undeleteTransaction(noTrx: String) = withContext(Dispatchers.IO) { db.markDeleted("beli_head", "no_trx", noTrx, false) }

    /** Today's purchases of [userId] paid in cash or non-cash (no credit part). */
    suspend fun getTodayBeliCash(userId: String): Result<List<BeliHeadModel>> = withContext(Dispatchers.IO) {
        runCatching {
            db.todayRows<BeliHeadModel>("SELECT * FROM beli_head WHERE is_deleted = 0 AND COALESCE(kredit, 0) = 0", userId)
        }
    }

    /** Today's debt payments to suppliers by [userId]. */
    suspend fun getTodayHutang(userId: String): Result<List<HutangModel>> = withContext(Dispatchers.IO) {
        runCatching {
            db.todayRows<HutangModel>("SELECT * FROM hutang_bayar WHERE is_deleted = 0", userId)
        }
    }
}
