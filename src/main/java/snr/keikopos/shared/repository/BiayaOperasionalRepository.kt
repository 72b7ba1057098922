/*
 * Records operational costs in the biaya_operasional table, keyed by no_trx. Saves and deletions
 * are local changes. getHistory pages through the costs that match a search. uploadUnsynced sends
 * the changed rows to the server through TableSync.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BiayaOperasionalModel

/** Operational costs, each of a cost type (biaya). */
class BiayaOperasionalRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    suspend fun saveBiaya(biaya: BiayaOperasionalModel) =
        withContext(Dispatchers.IO) { db.save("biaya_operasional", "no_trx", biaya) }

    /** Costs whose number, cost type or note holds [query], newest first. */
    suspend fun getHistory(query: String, page: Int, pageSize: Int, from: String?, to: String?): HistoryPage<BiayaOperasionalModel> =
        withContext(Dispatchers.IO) {
            // The query is not trimmed, and a typed % or _ acts as a LIKE wildcard; an empty query
            // becomes %%, which matches every number.
            val like = "%$query%"
            db.historyPage(
                "biaya_operasional", "no_trx LIKE ? OR COALESCE(nama_biaya, '') LIKE ? OR COALESCE(keterangan, '') LIKE ?",
                listOf(like, like, like), "jumlah", from, to, page, pageSize
            )
        }

    /**
     * The same call deletes or restores, depending on the deleted flag; nothing else, such as a
     * saldo, is changed with it.
     */
    suspend fun deleteTransaction(noTrx: String, deleted: Boolean) =
        withContext(Dispatchers.IO) { db.markDeleted("biaya_operasional", "no_trx", noTrx, deleted) }

    suspend fun uploadUnsynced() {
        sync.upload(syncTableOf("biaya_operasional"))
    }
}
