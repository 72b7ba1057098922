/*
 * Coordinates client-server sync runs so that only one runs at a time, and publishes whether a run
 * is in progress as a StateFlow. Each sync method takes the single permit, returns early in
 * STAND_ALONE operation mode, sets the flag, resets SyncTracker and calls one or more repository
 * operations. It then invokes onSyncSuccess, logs a summary and clears the flag in a finally
 * block. A background loop on the service's own scope repeats the full pending sync every five
 * minutes until it is stopped. Failures are printed rather than rethrown; only runExclusive hands
 * the exception back.
 */
package snr.keikopos.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.SyncProgress
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.shared.repository.SyncTracker

class SyncService(
    private var _syncRepository: SyncRepository? = null,
    var onSyncSuccess: (suspend () -> Unit)? = null
) {
    /**
     * Evaluated on every access, so when no repository was passed in, the current
     * RepositoryHelper.syncRepository is used at the time of each call.
     */
    private val syncRepository: SyncRepository
        get() = _syncRepository ?: RepositoryHelper.syncRepository

    /**
     * One permit serialises every sync method, including the background loop. The permit is not
     * reentrant, so a sync method called from onSyncSuccess, which runs while the permit is held,
     * would wait forever.
     */
    private val syncLock = Semaphore(1)

    private val _isSyncing = MutableStateFlow(false)
    /**
     * Read-only view for observers; it is set to true after the permit is taken and reset in each
     * finally block.
     */
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * SupervisorJob keeps a failing child from cancelling the scope and its other coroutines, such
     * as the background loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var backgroundJob: kotlinx.coroutines.Job? = null

    suspend fun startBackgroundSync() {
        // Keeps a second call from starting a second loop; stopBackgroundSync clears the field so
        // a new loop can be started later.
        if (backgroundJob != null) return
        backgroundJob = scope.launch {
            while (isActive) {
                try {
                    // The first pass runs at once on launch, and an exception is logged so the
                    // loop carries on to the next pass.
                    processPendingOnce()
                } catch (e: Exception) {
                    println("SyncService loop error: ${e.message}")
                }
                // 300,000 ms is five minutes, counted from the end of one pass to the start of the
                // next.
                delay(300_000)
            }
        }
    }

    fun startBackgroundSyncAsync() {
        // Lets callers outside a coroutine start the loop without waiting.
        scope.launch {
            startBackgroundSync()
        }
    }

    fun stopBackgroundSync() {
        backgroundJob?.cancel()
        backgroundJob = null
    }

    suspend fun processPendingOnce(onProgress: suspend (SyncProgress) -> Unit = {}) {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") {
                // withPermit is inline, so this returns from processPendingOnce itself and the
                // permit is still released.
                return 
            }
            
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                // Pending transactions are counted before and after syncAll; with 5 before and 2
                // after, 3 are logged as processed.
                val beforeCount = syncRepository.getAllUnsyncedTransactions().size
                
                syncRepository.syncAll(onProgress)

                val afterCount = syncRepository.getAllUnsyncedTransactions().size
                val processed = beforeCount - afterCount

                // Reached only when the repository calls above finish without throwing, and still
                // runs under the permit.
                onSyncSuccess?.invoke()
                
                println("[SyncSummary] Transactions: $processed. ${SyncTracker.getSummary()}")
            } catch (e: Exception) {
                println("[SyncService] Full sync failed: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    suspend fun syncMasterData() {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") return
            
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                // Pending local changes are uploaded before the server deltas are downloaded.
                syncRepository.uploadAllUnsynced()
                syncRepository.downloadAllDeltas()
                onSyncSuccess?.invoke()
                println("[SyncSummary] Master Data sync: ${SyncTracker.getSummary()}")
            } catch (e: Exception) {
                println("[SyncService] Master Data sync failed: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    suspend fun forceSyncMasterData() {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") return
            
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                syncRepository.forceDownloadAllMasterData()
                onSyncSuccess?.invoke()
                println("[SyncSummary] FORCE Master Data: ${SyncTracker.getSummary()}")
            } catch (e: Exception) {
                println("[SyncService] FORCE Master Data download failed: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    suspend fun syncTransactions() {
        syncLock.withPermit {
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") return
            
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                val beforeCount = syncRepository.getAllUnsyncedTransactions().size
                syncRepository.uploadAllUnsynced()
                val afterCount = syncRepository.getAllUnsyncedTransactions().size
                val processed = beforeCount - afterCount
                onSyncSuccess?.invoke()
                println("[SyncSummary] Transactions upload: $processed. ${SyncTracker.getSummary()}")
            } catch (e: Exception) {
                println("[SyncService] Transactions upload failed: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /** Downloads master data changed on the server; [force] downloads all of it again. */
    suspend fun pullMasterData(force: Boolean = false) =
        runExclusive("Master Data pull") { syncRepository.downloadMasterData(full = force) }

    /** Downloads the server's settings table (comserver configuration). */
    suspend fun pullComserverConfig() = runExclusive("Config pull") { syncRepository.downloadSettings() }

    /** Downloads the transactions changed on the server. */
    suspend fun pullSales() = runExclusive("Transactions pull") { syncRepository.downloadTransactions() }

    /** Uploads every pending transaction now. */
    suspend fun forcePushSales() = runExclusive("Transactions push") { syncRepository.uploadTransactions() }

    /** Runs [block] under the sync lock like the entry points above; STAND_ALONE skips it. Returns what it failed with. */
    internal suspend fun runExclusive(label: String, block: suspend () -> Unit): Exception? {
        syncLock.withPermit {
            // A skipped run returns null, the same result as a successful one.
            if (SessionManager.getInstance().operationMode == "STAND_ALONE") return null
            _isSyncing.value = true
            try {
                SyncTracker.startTracking()
                block()
                onSyncSuccess?.invoke()
                println("[SyncSummary] $label: ${SyncTracker.getSummary()}")
            } catch (e: Exception) {
                println("[SyncService] $label failed: ${e.message}")
                // The finally block clears isSyncing and withPermit releases the permit before
                // this value reaches the caller.
                return e
            } finally {
                _isSyncing.value = false
            }
        }
        return null
    }

    // The given transaction is not used; a full pending sync is run instead.
    suspend fun trySyncSingleTransaction(tx: Any): Boolean {
        // Waits for the permit like any other sync method; the result is true whether the sync
        // ran, was skipped or failed.
        processPendingOnce()
        return true 
    }
}
