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

    suspend fun saveLokasi(l: LokasiModel) = withContext(Dispatchers.IO) { ctx.db.save("lokasi", "kode", l) }

    /** Removes the location locally; the table has no delete flag, so other devices keep it. */
    suspend fun deleteLokasi(kode: String) = withContext(Dispatchers.IO) {
        if (kode.isNotBlank()) ctx.db.execute("DELETE FROM lokasi WHERE kode = ?", kode)
    }

    /** Sends the locations saved here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(masterTable("lokasi")) }
}
