/*
 * Reconciles this device's record in the bounded-device repository with the session's terminal ID.
 * If the device is already known, its stored terminal ID overwrites both the session and the given
 * state. An unknown device either takes over the row already holding the session's terminal ID or
 * gets a new row. Only those two write paths trigger an immediate sync. Errors are printed and
 * swallowed.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.getPlatform
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.services.BackgroundSyncManager

suspend fun registerBoundedDevice(sessionManager: SessionManager, terminalIdState: MutableState<String>) {
    val deviceId = sessionManager.deviceId
    if (deviceId.isBlank()) return  // Belum ada deviceId, skip

    try {
        val repo = RepositoryHelper.boundedDeviceRepository
        val existing = repo.getByDeviceId(deviceId)

        if (existing != null) {
            // Device sudah terdaftar, sync terminalId
            if (existing.terminalId != sessionManager.terminalId) {
                println("[MainScreen] Terminal ID mismatch! Changing from ${sessionManager.terminalId} to ${existing.terminalId}")
                // Both the session and the Compose state are updated, so the stored and displayed
                // terminal IDs agree.
                sessionManager.terminalId = existing.terminalId
                terminalIdState.value = existing.terminalId
            }
        } else {
            // Device baru, check if terminal already registered with different device
            val existingTerminal = repo.getByTerminalId(sessionManager.terminalId)
            if (existingTerminal != null) {
                // Terminal already registered with different device, update to new deviceId
                println("[MainScreen] Terminal ${sessionManager.terminalId} sudah terdaftar dengan deviceId ${existingTerminal.deviceId}, update ke $deviceId")
                // `copy` keeps the existing `boundedDeviceId`, terminal and `isActive`, replacing
                // only the device, platform and timestamp, so the terminal stays bound to a single
                // row.
                repo.upsert(
                    existingTerminal.copy(
                        deviceId = deviceId,
                        platform = getPlatform().name,
                        lastUpdated = System.currentTimeMillis()
                    )
                )
            } else {
                // Truly new, register
                val newEntry = BoundedDeviceModel(
                    boundedDeviceId = "BND-${deviceId}",
                    deviceId = deviceId,
                    terminalId = sessionManager.terminalId,
                    platform = getPlatform().name,
                    isActive = true,
                    lastUpdated = System.currentTimeMillis(),
                )
                repo.upsert(newEntry)
                println("[MainScreen] Registered new device: $deviceId as ${sessionManager.terminalId}")
            }
            // Not reached when the device was already known, since nothing is written on that
            // path.
            BackgroundSyncManager.triggerImmediateSync()
        }
    } catch (e: Exception) {
        println("[MainScreen] Error checking/registering BoundedDevice: ${e.message}")
    }
}
