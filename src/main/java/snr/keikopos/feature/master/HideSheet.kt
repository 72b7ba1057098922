/*
 * Suspends until the given Material 3 bottom sheet finishes hiding.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SheetState

internal suspend fun hideSheet(sheetState: SheetState) {
    sheetState.hide()
}
