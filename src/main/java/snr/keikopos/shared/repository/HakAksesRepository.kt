package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.HakAksesModel

/** Access levels; each holds the JSON list of the menu keys it grants. */
class HakAksesRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getAllHakAkses(): List<HakAksesModel> = withContext(Dispatchers.IO) {
        // Only live levels, ordered by level.
        ctx.db.select<HakAksesModel>("SELECT * FROM hak_akses WHERE is_deleted = 0 ORDER BY level")
    }

    suspend fun saveHakAkses(h: HakAksesModel) = withContext(Dispatchers.IO) { ctx.db.save("hak_akses", "id", h) }

    /** Marks the level deleted, a local change that syncs. */
    suspend fun deleteHakAkses(id: String) = withContext(Dispatchers.IO) {
        // A blank id is ignored and nothing is marked.
        if (id.isNotBlank()) ctx.db.markDeleted("hak_akses", "id", id, true)
    }

    /** Sends the levels saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(HAK_AKSES) }
}
