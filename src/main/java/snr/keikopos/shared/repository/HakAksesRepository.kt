package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.HakAksesModel

/** Access levels; each holds the JSON list of the menu keys it grants. */
class HakAksesRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getAllHakAkses(): List<HakAksesModel> = withContext(Dispatchers.IO) {
        ctx.db.select<HakAksesModel>("SELECT * FROM hak_akses ORDER BY level")
    }
}
