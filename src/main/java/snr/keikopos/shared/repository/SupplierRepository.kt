package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.SupplierModel

/** Suppliers, keyed by their kode. */
class SupplierRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getSupplierList(): List<SupplierModel> = withContext(Dispatchers.IO) {
        ctx.db.select<SupplierModel>("SELECT * FROM supplier ORDER BY nama")
    }

    suspend fun saveSupplier(s: SupplierModel) = withContext(Dispatchers.IO) { ctx.db.save("supplier", "kode", s) }

    /** Removes the supplier locally; the table has no delete flag, so other devices keep it. */
    suspend fun deleteSupplier(kode: String) = withContext(Dispatchers.IO) {
        if (kode.isNotBlank()) ctx.db.execute("DELETE FROM supplier WHERE kode = ?", kode)
    }

    /** Sends the suppliers saved here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(masterTable("supplier")) }
}
