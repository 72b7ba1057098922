/*
 * Reusable composable lambdas for slot parameters: a slot that draws nothing and a white close
 * icon.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Empty composable content slot.
val emptyContent: @Composable () -> Unit = {}

/**
 * The second argument, "Tutup", is the content description that accessibility services read for
 * the icon.
 */
val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Tutup", tint = Color.White)
}
