/*
 * After a barang save, starts a master sync and reloads the list, then passes the saved item's
 * view row, looked up by kode, to the optional callback.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.shared.repository.BarangRepository

suspend fun loadAndSendBarangResult(
    loadBarangList: suspend () -> Unit,
    onResult: ((v_BarangModel) -> Unit)?,
    barangRepo: BarangRepository,
    finalBarang: BarangModel
) {
    BackgroundSyncManager.triggerMasterSync()
    loadBarangList()

    onResult?.let { callback ->
        val vBarang = barangRepo.getVBarangByKode(finalBarang.kode)
        // If no view row matches the kode, the callback is skipped without any error.
        if (vBarang != null) {
            invokeCallbackOnMain(callback, vBarang)
        }
    }
}
