package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.models.BiayaModel

/** Cost types, keyed by their kode (account header id + suffix). */
class BiayaRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getBiayaList(): List<BiayaModel> = withContext(Dispatchers.IO) {
        // Ordered by kode, so the types of one account header sit together.
        ctx.db.select<BiayaModel>("SELECT * FROM biaya WHERE is_deleted = 0 ORDER BY kode")
    }

    /** The account headers a cost type can belong to: the expense ones (kategori Beban…). */
    suspend fun getBiayaHeaders(): List<AkunHeaderEntity> = withContext(Dispatchers.IO) {
        // SQLite LIKE ignores ASCII case, so a kategori beginning "beban" also matches.
        ctx.db.query("SELECT * FROM akun_header WHERE kategori LIKE 'Beban%' ORDER BY id") {
            // Columns are read by name, so their order in the table does not matter.
            AkunHeaderEntity(it.getInt("id"), it.getString("nama"), it.getString("kategori"), it.getString("kode_grup"),
                it.getString("grup"), it.getString("saldo_normal"))
        }
    }

    suspend fun saveBiaya(b: BiayaModel) = withContext(Dispatchers.IO) { ctx.db.save("biaya", "kode", b) }

    /** Marks the cost type deleted, a local change that syncs. */
    suspend fun deleteBiaya(kode: String) = withContext(Dispatchers.IO) {
        // A blank kode is ignored and nothing is marked.
        if (kode.isNotBlank()) ctx.db.markDeleted("biaya", "kode", kode, true)
    }

    /** Sends the cost types saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(syncTableOf("biaya")) }
}
