/*
 * Groups the return-sale history icons as composable lambdas that callers pass as icon content.
 * Each one draws a Material Icon, with colours taken from MaterialTheme when the slot composes.
 * Where a plain Modifier is passed, it adds nothing to the icon.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each icon lambda is one shared val, created once for the life of this object, so every call site
 * reuses the same instance and editing one changes all its uses.
 */
internal object ReturJualHistoryIcons {

    /**
     * Decorative search icon: the null contentDescription makes accessibility services skip it, so
     * nearby text must say what it does.
     */
    internal val searchFieldIcon: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.Search,
        contentDescription = null
    ) }

    /**
     * Same Search vector as searchFieldIcon, with the same null description, in a separate val.
     */
    internal val searchButtonIcon: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.Search,
        contentDescription = null
    ) }

    /**
     * Restore is tinted primary and delete is tinted error at the same 18.dp size, so the two read
     * as opposite actions.
     */
    internal val restoreIcon: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Restore,
        contentDescription = "Pulihkan",
        tint = MaterialTheme.colorScheme.primary
    ) }

    /**
     * Unlike the search icons, it has a contentDescription, so it can be read out on its own.
     */
    internal val deleteIcon: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus",
        tint = MaterialTheme.colorScheme.error
    ) }

    /**
     * Same content as restoreIcon but a separate instance; edit both to keep them matching.
     */
    internal val restoreIconNarrow: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Restore,
        contentDescription = "Pulihkan",
        tint = MaterialTheme.colorScheme.primary
    ) }

    /**
     * Repeats deleteIcon exactly; like restoreIconNarrow, it must be edited alongside its twin.
     */
    internal val deleteIconNarrow: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus",
        tint = MaterialTheme.colorScheme.error
    ) }

}
