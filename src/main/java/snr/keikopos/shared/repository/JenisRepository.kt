/*
 * Maps between JenisModel and JenisEntity around the DAO, on the IO dispatcher; nothing here
 * syncs.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.models.JenisModel

/** Item categories (jenis), written through the DAO so its live list follows every change. */
class JenisRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /**
     * A getter, so each call asks ctx.db for the DAO again instead of keeping one.
     */
    private val dao get() = ctx.db.jenisDao()

    suspend fun getJenisList(): List<JenisModel> = withContext(Dispatchers.IO) {
        // first() takes only the current emission of the DAO's flow, so callers get a snapshot.
        dao.selectAll().first().map { JenisModel(it.kode, it.nama) }
    }

    suspend fun saveJenis(jenis: JenisModel) = withContext(Dispatchers.IO) { dao.upsert(JenisEntity(jenis.kode, jenis.nama)) }

    suspend fun deleteJenis(kode: String) = withContext(Dispatchers.IO) { dao.delete(kode) }
}
