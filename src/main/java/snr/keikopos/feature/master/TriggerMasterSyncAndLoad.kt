/*
 * Calls triggerMasterSync, then runs the given load action once it returns.
 */
package snr.keikopos.feature.master

import snr.keikopos.services.BackgroundSyncManager

internal suspend fun triggerMasterSyncAndLoad(loadData: suspend () -> Unit) {
  BackgroundSyncManager.triggerMasterSync()
  loadData()
}
