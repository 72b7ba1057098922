package snr.keikopos.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The open sales windows, one id each; `PenjualanWindowHost` shows a window for every id, so
 * adding or removing an id opens or closes its window.
 */
object PenjualanWindowManager {
    /**
     * A snapshot list, so an add or remove recomposes the window host.
     */
    val openWindowIds: SnapshotStateList<Int> = mutableStateListOf()
    /**
     * Read and bumped only inside synchronized(this), so two windows never get the same id. Ids
     * are never reused after a close.
     */
    private var nextId = 1

    /** Opens one more sales window; its id. */
    fun openWindow(): Int = synchronized(this) { nextId++ }.also { openWindowIds.add(it) }

    fun closeWindow(windowId: Int) {
        // Removing an id that is not open does nothing.
        openWindowIds.remove(windowId)
    }
}
