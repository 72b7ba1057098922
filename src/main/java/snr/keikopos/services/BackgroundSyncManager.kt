package snr.keikopos.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import snr.keikopos.shared.repository.SyncProgress

/**
 * Manager singleton untuk mengelola background sync.
 * Memulai sync service sekali dan menyediakan trigger sync manual.
 */
object BackgroundSyncManager {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later triggers still
     * run; stop() cancels its running launches but keeps the scope usable for later triggers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val syncService = SyncService(null)

    // Expose sync progress for UI
    private val _syncProgress = MutableStateFlow(SyncProgress())
    val syncProgress: StateFlow<SyncProgress> = _syncProgress.asStateFlow()
    
    // Expose isSyncing for UI
    val isSyncing: StateFlow<Boolean> = syncService.isSyncing
    
    /**
     * Plain var with no lock, so start() and stop() are only guarded against repeats when called
     * from one thread.
     */
    private var isStarted = false

    /**
     * Start background sync.
     * Pemanggilan berikutnya diabaikan selama sync sudah berjalan.
     */
    fun start() {
        if (isStarted) return
        isStarted = true
        syncService.startBackgroundSyncAsync()
    }

    /**
     * Stop background sync.
     */
    fun stop() {
        syncService.stopBackgroundSync()
        // Only running launches are cancelled, so the trigger methods keep working after a later start().
        scope.coroutineContext.cancelChildren()
        isStarted = false
    }

    /**
     * Trigger sync segera (misal setelah transaksi baru).
     * Ini tidak blocking - sync berjalan di background.
     */
    fun triggerImmediateSync() {
        println("[BackgroundSyncManager] Triggering immediate sync...")
        // Pull runs before push, in sequence inside one coroutine, so pending data is sent after
        // master data and config are fresh.
        scope.launch {
            syncService.pullMasterData()
            syncService.pullComserverConfig()
            // Kemudian push pending (transactions, cash_drawer, dsb.)
            syncService.processPendingOnce()
        }
    }

    /**
     * Trigger sync segera dan menunggu (suspend).
     */
    suspend fun triggerImmediateSyncAndWait() {
        println("[BackgroundSyncManager] Triggering immediate sync (await)...")
        // Reset progress first so the UI does not show the previous run's figures while this one
        // starts.
        _syncProgress.value = SyncProgress()
        
        // Push pending dan teruskan progress ke UI
        syncService.processPendingOnce { progress ->
            _syncProgress.value = progress
        }
    }

    /**
     * Trigger pull master data segera.
     */
    fun triggerMasterSync() {
        println("[BackgroundSyncManager] Triggering master data sync...")
        scope.launch {
            syncService.pullMasterData()
        }
    }

    /**
     * Force pull semua master data.
     */
    fun forcePullAllMasterData() {
        println("[BackgroundSyncManager] Triggering FORCE master data sync...")
        scope.launch {
            syncService.pullMasterData(force = true)
        }
    }

    /**
     * Force pull data transaksi.
     */
    fun forcePullTransactions() {
        println("[BackgroundSyncManager] Triggering FORCE pull for transactions...")
        scope.launch {
            syncService.pullSales()
        }
    }

    /**
     * Force push semua data transaksi pending.
     */
    fun forcePushTransactions() {
        println("[BackgroundSyncManager] Triggering FORCE push for transactions...")
        scope.launch {
            syncService.forcePushSales()
        }
    }

}
