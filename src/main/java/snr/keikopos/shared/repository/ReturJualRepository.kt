package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper

/** Sales returns. */
class ReturJualRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /** Restores a deleted return; false when no such return exists. */
    suspend fun undeleteTransaction(noTrx: String): Boolean = withContext(Dispatchers.IO) {
        ctx.db.markDeleted("retur_jual_head", "no_trx", noTrx, false) > 0
    }
}
