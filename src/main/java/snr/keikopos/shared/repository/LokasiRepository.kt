package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.LokasiModel

/** Stock locations. */
class LokasiRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getLokasiList(): List<LokasiModel> = withContext(Dispatchers.IO) {
        ctx.db.select<LokasiModel>("SELECT * FROM lokasi ORDER BY kode")
    }
}
