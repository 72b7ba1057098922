package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import snr.keikopos.db.RepositoryHelper

// Local table → server table. The server's names are a contract: login reads users, perusahaan
// and hak_akses; the web reports read jual, jual_detail, beli, beli_detail, stock, stock_opname,
// barang, customer, penerimaan_piutang, supplier, pembayaran_hutang, retur_jual, retur_beli, biaya.

internal val USERS = SyncTable("users", "id")
/**
 * Login reads users and hak_akses; [UserRepository.downloadDelta] fetches them on their own.
 */
internal val HAK_AKSES = SyncTable("hak_akses", "id")
/**
 * Keyed by item and location together, so uploads carry the joined syncKey.
 */
internal val STOCK = SyncTable("stock", listOf("kode", "lokasi"))
internal val BOUNDED_DEVICE = SyncTable("bounded_device", "bounded_device_id")
/**
 * Download only: local setting rows are never sent.
 */
internal val SETTING = SyncTable("setting", "key", upload = false)

/**
 * syncAll and the bulk calls go through the tables in this list order.
 */
internal val MASTER_TABLES = listOf(
    USERS, HAK_AKSES,
    SyncTable("jenis", "kode"), SyncTable("lokasi", "kode"), SyncTable("supplier", "kode"),
    SyncTable("barang", "kode"), SyncTable("barang_multi_price", "id"), SyncTable("customer", "kode"),
    SyncTable("edc", "no_account"), SyncTable("biaya", "kode", "jenis_biaya"),
    SyncTable("akun_header", "id"), SyncTable("akun", "kode"), SyncTable("connected_account", "kode"),
    BOUNDED_DEVICE, STOCK, SETTING
)

internal val JUAL_TABLES = listOf(
    SyncTable("jual_head", "no_trx", "jual"), SyncTable("jual_detail", "id"),
    SyncTable("void_log", "id"), SyncTable("discount_override_log", "id"),
    SyncTable("piutang_bayar", "no_trx", "penerimaan_piutang")
)
internal val RETUR_JUAL_TABLES = listOf(
    SyncTable("retur_jual_head", "no_trx", "retur_jual"), SyncTable("retur_jual_detail", "id")
)
internal val BELI_TABLES = listOf(
    SyncTable("beli_head", "no_trx", "beli"), SyncTable("beli_detail", "id"),
    SyncTable("hutang_bayar", "no_trx", "pembayaran_hutang")
)
internal val TRANSFER_STOCK_TABLES = listOf(
    SyncTable("transfer_stock_head", "no_trx", "transfer_stock"), SyncTable("transfer_stock_detail", "id")
)
internal val STOCK_OPNAME_TABLES = listOf(
    SyncTable("stock_opname_head", "no_so", "stock_opname"), SyncTable("stock_opname_detail", "id")
)

/**
 * retur_beli is listed only here, not in a named group.
 */
internal val TRANSACTION_TABLES = JUAL_TABLES + RETUR_JUAL_TABLES + BELI_TABLES +
    listOf(SyncTable("retur_beli_head", "no_trx", "retur_beli"), SyncTable("retur_beli_detail", "id")) +
    TRANSFER_STOCK_TABLES + STOCK_OPNAME_TABLES +
    listOf(SyncTable("kas", "no_trx"), SyncTable("biaya_operasional", "no_trx", "biaya"), SyncTable("jurnal", "id"))

/** The sync table of the local [table] among the app's synced tables. */
internal fun syncTableOf(table: String): SyncTable = (MASTER_TABLES + TRANSACTION_TABLES).first { it.table == table }

/** Uploads and downloads of every synced table; in STAND_ALONE all of it does nothing. */
class SyncRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val sync = TableSync(ctx)

    /** Uploads every table's local changes, then downloads every table's server changes. */
    suspend fun syncAll(onProgress: suspend (SyncProgress) -> Unit = {}) {
        // Offline, nothing runs and no progress is reported.
        if (!ctx.isOnline) return
        val tables = MASTER_TABLES + TRANSACTION_TABLES
        // Each table counts twice, once for its upload and once for its download.
        val total = tables.size * 2
        var done = 0
        onProgress(SyncProgress(total, 0))
        // All uploads finish before any download, so rows just sent are marked synced and not
        // skipped as pending. A failed call throws and ends the run.
        for (t in tables) { sync.upload(t); onProgress(SyncProgress(total, ++done)) }
        for (t in tables) { sync.download(t); onProgress(SyncProgress(total, ++done)) }
    }

    /** The transaction rows (heads and lines) not yet uploaded. */
    suspend fun getAllUnsyncedTransactions(): List<JsonObject> = withContext(Dispatchers.IO) {
        // A table without a sync column contributes no rows.
        TRANSACTION_TABLES.flatMap { t ->
            if (ctx.db.tableInfo(t.table).synced == null) emptyList()
            else ctx.db.query("SELECT * FROM ${t.table} WHERE is_synced = 0") { it.toJsonRow() }
        }
    }

    suspend fun uploadAllUnsynced() = (MASTER_TABLES + TRANSACTION_TABLES).forEach { sync.upload(it) }

    suspend fun downloadAllDeltas() = (MASTER_TABLES + TRANSACTION_TABLES).forEach { sync.download(it) }

    /**
     * full ignores the stored since marks and fetches every row.
     */
    suspend fun forceDownloadAllMasterData() = MASTER_TABLES.forEach { sync.download(it, full = true) }

    /** Master data changed on the server since the last download ([full]: all of it). */
    suspend fun downloadMasterData(full: Boolean) = MASTER_TABLES.forEach { sync.download(it, full) }

    suspend fun downloadTransactions() = TRANSACTION_TABLES.forEach { sync.download(it) }

    suspend fun uploadTransactions() = TRANSACTION_TABLES.forEach { sync.upload(it) }

    /** The server's settings (e.g. VERSI_UPDATE). */
    suspend fun downloadSettings() { sync.download(SETTING) }

    /** Number of local rows waiting for upload, checked every few seconds. */
    fun getUnsyncedCountFlow(): Flow<Int> = flow {
        // Loops until the collector cancels; distinctUntilChanged passes on only changed counts.
        while (true) {
            emit(unsyncedCount())
            delay(5_000)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /**
     * Download-only tables are not counted.
     */
    private fun unsyncedCount(): Int = (MASTER_TABLES + TRANSACTION_TABLES).filter { it.upload }.sumOf { t ->
        if (ctx.db.tableInfo(t.table).synced == null) 0
        else ctx.db.query("SELECT COUNT(*) FROM ${t.table} WHERE is_synced = 0") { it.getInt(1) }.first()
    }
}
