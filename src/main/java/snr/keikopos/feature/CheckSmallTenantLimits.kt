/*
 * Fills three warning counters for small tenants (item count, location count and today's sales)
 * and raises a flag when any one of them is near its small-tier limit. It returns early for other
 * tenant types or when a stored setting suppresses the warning. The flag is only ever set to true
 * here, never cleared. An exception is swallowed, leaving any counters assigned before it in
 * place.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.services.TenantLimitService

suspend fun checkSmallTenantLimits(
    sessionManager: SessionManager,
    warnBarang: MutableIntState,
    warnLokasi: MutableIntState,
    warnTransaksi: MutableIntState,
    showSmallWarning: MutableState<Boolean>
) {
    // Only for small tenants
    if (sessionManager.muType?.trim()?.lowercase() != "small") return

    // Check if suppressed
    val suppressKey = "suppress_small_warning"
    val appSettingService = AppSettingService()
    // The setting must equal the exact string "true"; any other value, or none, lets the check
    // run.
    if (appSettingService.getItem(suppressKey) == "true") return

    try {
        val barangCount = RepositoryHelper.getBarangRepository().getBarangCount()
        warnBarang.value = barangCount.toInt()

        val lokasiList = RepositoryHelper.getLokasiRepository().getLokasiList()
        warnLokasi.value = lokasiList.size

        // Today's sales, deleted ones left out
        val today = java.time.LocalDate.now().toString()
        // The range runs from the bare date up to 23:59:59 of the same day.
        warnTransaksi.value = RepositoryHelper.getSwitcher().jualRepository.getHistory(today, "$today 23:59:59", "", false).count { !it.isDeleted }

        // Check if near limit
        val limits = TenantLimitService.getLimitsForType("small")
        // One count near its limit is enough, and `||` skips the remaining checks once one is
        // true.
        val nearLimit = TenantLimitService.isNearLimit(warnBarang.value, limits.maxItems) ||
                        TenantLimitService.isNearLimit(warnTransaksi.value, limits.maxTransactionsPerDay) ||
                        TenantLimitService.isNearLimit(warnLokasi.value, limits.maxLocations)

        if (nearLimit) {
            showSmallWarning.value = true
        }
    } catch (e: Exception) {
        // Ignore errors
    }
}
