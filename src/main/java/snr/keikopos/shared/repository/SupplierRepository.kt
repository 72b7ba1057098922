package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.SupplierModel

/** Suppliers, keyed by their kode. */
class SupplierRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /**
     * Live suppliers only, sorted by name.
     */
    suspend fun getSupplierList(): List<SupplierModel> = withContext(Dispatchers.IO) {
        ctx.db.select<SupplierModel>("SELECT * FROM supplier WHERE is_deleted = 0 ORDER BY nama")
    }

    /**
     * Saved by kode as the key.
     */
    suspend fun saveSupplier(s: SupplierModel) = withContext(Dispatchers.IO) { ctx.db.save("supplier", "kode", s) }

    /** Marks the supplier deleted, a local change that syncs. */
    suspend fun deleteSupplier(kode: String) = withContext(Dispatchers.IO) {
        // A blank kode is ignored.
        if (kode.isNotBlank()) ctx.db.markDeleted("supplier", "kode", kode, true)
    }

    /** Sends the suppliers saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(syncTableOf("supplier")) }
}
