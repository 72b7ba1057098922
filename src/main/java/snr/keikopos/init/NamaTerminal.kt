package snr.keikopos.init

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper

/**
 * Terminal id bound to [deviceId] in the bounded-device table. Without a binding, or when the lookup
 * fails, the session's current terminal id is kept.
 */
suspend fun namaTerminal(deviceId: String): String = withContext(Dispatchers.IO) {
    // Read first so it is the fallback both for no binding and for a failed lookup.
    val current = SessionManager.getInstance().terminalId
    try {
        // A blank bound terminal id counts as no binding.
        RepositoryHelper.boundedDeviceRepository.getByDeviceId(deviceId)?.terminalId?.takeIf { it.isNotBlank() } ?: current
    } catch (e: Exception) {
        current
    }
}
