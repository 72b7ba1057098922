package snr.keikopos.feature.sections

import snr.keikopos.shared.repository.SyncRepository

/**
 * Suspends until syncAll returns; its errors reach the caller.
 */
private suspend fun SyncAllNow(syncRepository: SyncRepository) {
    syncRepository.syncAll()
}
