/*
 * Defines the icons the operational cost screen puts in its fields, history rows and filter bar,
 * as top-level composable lambdas that are created once and passed around as content slots.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Null content description leaves the icon unannounced, so the surrounding field or button must
 * supply the label.
 */
val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null)
}

/**
 * Delete icon uses the theme error color at 18dp, marking removal as destructive.
 */
val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        "Hapus",
        Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * Restore icon mirrors the delete icon's 18dp size but uses the primary color.
 */
val restoreIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Restore,
        "Undelete",
        Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Refresh is the one default-size icon here that carries its own description.
 */
val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh")
}

/**
 * Same Search image as searchIcon, fixed at 18dp for the compact filter bar, with no description.
 */
val searchSmallIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, Modifier.size(18.dp))
}

/**
 * Cancel icon has no description; its clickable parent needs one for accessibility.
 */
val cancelIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Cancel, null)
}
