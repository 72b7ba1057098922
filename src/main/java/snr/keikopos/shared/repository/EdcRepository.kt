package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.EDCModel

/** EDC machines / bank accounts for non-cash payments, keyed by their account number. */
class EdcRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getEdcList(): List<EDCModel> = withContext(Dispatchers.IO) {
        ctx.db.select<EDCModel>("SELECT * FROM edc WHERE is_deleted = 0 ORDER BY bank")
    }

    /** The banks of the EDC machines, for non-cash payments. */
    suspend fun getBankList(): List<String> = withContext(Dispatchers.IO) {
        // DISTINCT lists a bank once even when it has several machines. Null and empty banks are
        // left out.
        ctx.db.query("SELECT DISTINCT bank FROM edc WHERE is_deleted = 0 AND COALESCE(bank, '') <> '' ORDER BY bank") { it.getString(1) }
    }

    /**
     * Keyed by no_account, the same column deleteEdc uses.
     */
    suspend fun saveEdc(e: EDCModel) = withContext(Dispatchers.IO) { ctx.db.save("edc", "no_account", e) }

    /** Marks the EDC deleted, a local change that syncs. */
    suspend fun deleteEdc(noAccount: String) = withContext(Dispatchers.IO) {
        // A blank account number is ignored and nothing is marked.
        if (noAccount.isNotBlank()) ctx.db.markDeleted("edc", "no_account", noAccount, true)
    }

    /** Sends the EDCs saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(syncTableOf("edc")) }
}
