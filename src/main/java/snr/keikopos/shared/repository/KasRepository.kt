package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.KasModel

/** Cash in (jenis "MASUK") and cash out ("KELUAR"). */
class KasRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    /** Saves [kas] as a local change; saving a number again replaces that entry. */
    suspend fun saveKas(kas: KasModel) = withContext(Dispatchers.IO) { db.save("kas", "no_trx", kas) }

    /** Entries of [jenis] whose number or note holds [query], newest first. */
    suspend fun getHistory(jenis: String, query: String, page: Int, pageSize: Int, from: String?, to: String?): HistoryPage<KasModel> =
        withContext(Dispatchers.IO) {
            // query goes into LIKE as given, so % and _ in it act as wildcards.
            db.historyPage(
                "kas", "jenis = ? AND (no_trx LIKE ? OR COALESCE(keterangan, '') LIKE ?)",
                listOf(jenis, "%$query%", "%$query%"), "jumlah", from, to, page, pageSize
            )
        }

    /**
     * This only flips the flag. It changes no stock or saldo, and the journals follow only when
     * prosesJurnal runs again for that day.
     */
    suspend fun deleteTransaction(noTrx: String, deleted: Boolean) =
        withContext(Dispatchers.IO) { db.markDeleted("kas", "no_trx", noTrx, deleted) }

    suspend fun uploadUnsynced() {
        sync.upload(syncTableOf("kas"))
    }
}
