/*
 * Reads and edits the chart of accounts: account headers, accounts joined to their header, and the
 * connected_account rows that name the account each kind of transaction uses. The SQL edits set
 * is_synced = 0 with a fresh updated_at, so uploadUnsynced later sends those rows through
 * TableSync. Accounts are only ever made inactive, so getAkunList hides a deleted one while
 * getAkun still finds it.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.models.AkunModel
import snr.keikopos.models.ConnectedAccountModel

/**
 * The LEFT JOIN keeps an account whose header_id matches no header, with null nama_header,
 * kategori and saldo_normal; activeAkun and getAkun both build on this query, so they fill
 * AkunModel alike.
 */
private const val AKUN_SELECT =
    "SELECT a.*, h.nama AS nama_header, h.kategori, h.saldo_normal FROM akun a LEFT JOIN akun_header h ON h.id = a.header_id"

/** The active accounts with their headers, by code. */
internal fun KeikoDatabase.activeAkun(): List<AkunModel> = select("$AKUN_SELECT WHERE a.is_active = 1 ORDER BY a.kode")

/** Chart of accounts (headers and accounts) and the connected accounts of each kind of transaction. */
class CoARepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    suspend fun getHeaders(): List<AkunHeaderEntity> = withContext(Dispatchers.IO) {
        // The columns are named in the order that reads 1 to 6 pass them to AkunHeaderEntity;
        // reordering one side without the other mixes up the fields.
        db.query("SELECT id, nama, kategori, kode_grup, grup, saldo_normal FROM akun_header ORDER BY id") {
            AkunHeaderEntity(it.getInt(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6))
        }
    }

    suspend fun getAkunList(): List<AkunModel> = withContext(Dispatchers.IO) { db.activeAkun() }

    /** The account [kode], also when it was deleted (inactive). */
    suspend fun getAkun(kode: String): AkunModel? = withContext(Dispatchers.IO) {
        db.select<AkunModel>("$AKUN_SELECT WHERE a.kode = ?", kode).firstOrNull()
    }

    suspend fun saveHeader(h: AkunHeaderEntity) = withContext(Dispatchers.IO) {
        // Upsert on id: a new id inserts a row, and an existing id overwrites every field;
        // is_synced = 0 marks the header for the next upload.
        db.execute(
            """INSERT INTO akun_header (id, nama, kategori, kode_grup, grup, saldo_normal, is_synced, updated_at) VALUES (?, ?, ?, ?, ?, ?, 0, ?)
                ON CONFLICT(id) DO UPDATE SET nama = excluded.nama, kategori = excluded.kategori, kode_grup = excluded.kode_grup,
                grup = excluded.grup, saldo_normal = excluded.saldo_normal, is_synced = 0, updated_at = excluded.updated_at""",
            h.id, h.nama, h.kategori, h.kodeGrup, h.grup, h.saldoNormal, System.currentTimeMillis()
        )
    }

    /** Deletes header [id] when no account (not even a deleted one) stands under it; false otherwise. */
    suspend fun deleteHeader(id: Int): Boolean = withContext(Dispatchers.IO) {
        db.transaction {
            // Returns false both when an account, active or inactive, still uses the header and
            // when no header had this id, since execute then counts 0 deleted rows.
            if (db.query("SELECT 1 FROM akun WHERE header_id = ? LIMIT 1", id) { 1 }.isNotEmpty()) false
            else db.execute("DELETE FROM akun_header WHERE id = ?", id) > 0
        }
    }

    /** Saves [akun] (active) as a local change. */
    suspend fun saveAkun(akun: AkunModel) = withContext(Dispatchers.IO) { db.save("akun", "kode", akun.copy(isActive = true)) }

    /** Deletes account [kode] by making it inactive, so the deletion travels like any change. */
    suspend fun deleteAkun(kode: String) = withContext(Dispatchers.IO) {
        db.execute("UPDATE akun SET is_active = 0, is_synced = 0, updated_at = ? WHERE kode = ?", System.currentTimeMillis(), kode)
    }

    suspend fun getConnectedAccounts(): List<ConnectedAccountModel> = withContext(Dispatchers.IO) {
        db.select(
            "SELECT c.*, a.nama AS nama_akun FROM connected_account c LEFT JOIN akun a ON a.kode = c.kode_akun ORDER BY c.kode"
        )
    }

    suspend fun setConnectedAccount(kode: String, kodeAkun: String) = withContext(Dispatchers.IO) {
        // Only an existing kode is changed; no connected_account row is created here.
        db.execute(
            "UPDATE connected_account SET kode_akun = ?, is_synced = 0, updated_at = ? WHERE kode = ?",
            kodeAkun, System.currentTimeMillis(), kode
        )
    }

    suspend fun uploadUnsynced() {
        listOf("akun_header", "akun", "connected_account").forEach { sync.upload(syncTableOf(it)) }
    }
}
