package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The master sync after a save: sends the repository's unsynced rows ([upload]; nothing in
 * STAND_ALONE) without holding up the screen. A failed upload leaves them for the next sync.
 */
internal fun CoroutineScope.launchMasterUpload(upload: suspend () -> Unit) = launch {
    try {
        upload()
    } catch (e: Exception) {
        println("Upload master data gagal: ${e.message}")
    }
}
