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

    suspend fun saveHakAkses(h: HakAksesModel) = withContext(Dispatchers.IO) { ctx.db.save("hak_akses", "id", h) }

    /** Removes the level locally; the table has no delete flag, so other devices keep it. */
    suspend fun deleteHakAkses(id: String) = withContext(Dispatchers.IO) {
        if (id.isNotBlank()) ctx.db.execute("DELETE FROM hak_akses WHERE id = ?", id)
    }

    /** Sends the levels saved here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(HAK_AKSES) }
}
