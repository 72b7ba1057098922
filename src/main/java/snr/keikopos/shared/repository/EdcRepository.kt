package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.EDCModel

/** EDC machines / bank accounts for non-cash payments, keyed by their account number. */
class EdcRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getEdcList(): List<EDCModel> = withContext(Dispatchers.IO) {
        ctx.db.select<EDCModel>("SELECT * FROM edc ORDER BY bank")
    }

    suspend fun saveEdc(e: EDCModel) = withContext(Dispatchers.IO) { ctx.db.save("edc", "no_account", e) }

    /** Removes the EDC locally; the table has no delete flag, so other devices keep it. */
    suspend fun deleteEdc(noAccount: String) = withContext(Dispatchers.IO) {
        if (noAccount.isNotBlank()) ctx.db.execute("DELETE FROM edc WHERE no_account = ?", noAccount)
    }

    /** Sends the EDCs saved here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(masterTable("edc")) }
}
