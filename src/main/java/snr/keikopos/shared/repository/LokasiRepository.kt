package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.LokasiModel

/** Stock locations. */
class LokasiRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /**
     * Deleted locations stay in the table so the delete can sync, which is why they are filtered
     * out here.
     */
    suspend fun getLokasiList(): List<LokasiModel> = withContext(Dispatchers.IO) {
        ctx.db.select<LokasiModel>("SELECT * FROM lokasi WHERE is_deleted = 0 ORDER BY kode")
    }

    suspend fun saveLokasi(l: LokasiModel) = withContext(Dispatchers.IO) { ctx.db.save("lokasi", "kode", l) }

    /** Marks the location deleted, a local change that syncs. */
    suspend fun deleteLokasi(kode: String) = withContext(Dispatchers.IO) {
        // A blank kode does nothing: no row is marked.
        if (kode.isNotBlank()) ctx.db.markDeleted("lokasi", "kode", kode, true)
    }

    /** Sends the locations saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(syncTableOf("lokasi")) }
}
