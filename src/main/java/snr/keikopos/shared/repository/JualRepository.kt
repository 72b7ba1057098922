package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.JualHeadModel

/** Sales. */
class JualRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val sync = TableSync(ctx)

    suspend fun uploadUnsynced() {
        (JUAL_TABLES + STOCK).forEach { sync.upload(it) }
    }

    /** Today's sales of [userId] with a non-cash part. */
    suspend fun getTodayNonTunaiSales(userId: String): Result<List<JualHeadModel>> = todaySales(userId, "non_tunai")

    /** Today's sales of [userId] with a credit (piutang) part. */
    suspend fun getTodayKreditSales(userId: String): Result<List<JualHeadModel>> = todaySales(userId, "kredit")

    private suspend fun todaySales(userId: String, amountColumn: String) = withContext(Dispatchers.IO) {
        runCatching {
            ctx.db.todayRows<JualHeadModel>("SELECT * FROM jual_head WHERE is_deleted = 0 AND COALESCE($amountColumn, 0) > 0", userId)
        }
    }
}
