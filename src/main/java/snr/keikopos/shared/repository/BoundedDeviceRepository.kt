package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel

/**
 * Bindings of devices to terminal ids. The lookups first fetch the server's changes (when online
 * and reachable), so a terminal id taken on another device is seen.
 */
class BoundedDeviceRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val sync = TableSync(ctx)

    suspend fun getByDeviceId(deviceId: String): BoundedDeviceModel? = find("device_id", deviceId)

    suspend fun getByTerminalId(terminalId: String): BoundedDeviceModel? = find("terminal_id", terminalId)

    /**
     * Keyed by bounded_device_id, not by device or terminal id.
     */
    suspend fun upsert(m: BoundedDeviceModel) = withContext(Dispatchers.IO) { ctx.db.save("bounded_device", "bounded_device_id", m) }

    private suspend fun find(column: String, value: String): BoundedDeviceModel? {
        // A failed download is ignored, so the lookup still answers from the local rows when
        // offline.
        runCatching { sync.download(BOUNDED_DEVICE) }
        return withContext(Dispatchers.IO) {
            // column is only ever one of the two fixed names above. When several rows match, the
            // newest last_updated wins.
            ctx.db.select<BoundedDeviceModel>("SELECT * FROM bounded_device WHERE $column = ? ORDER BY last_updated DESC", value)
                .firstOrNull()
        }
    }
}
