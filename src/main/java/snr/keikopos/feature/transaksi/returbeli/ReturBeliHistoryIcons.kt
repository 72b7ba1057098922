/*
 * Keeps the history list's icon slots in one object, so callers pass ready-made composable lambdas
 * instead of writing Icon calls inline. Nothing is drawn until a slot is composed, so
 * MaterialTheme colours are read where each icon appears.
 */
package snr.keikopos.feature.transaksi.returbeli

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
 * Each value is a fixed composable icon slot that the return-purchase modals can pass by
 * reference, so the same lambda instance is reused across recompositions.
 */
object ReturBeliHistoryIcons {
    /**
     * Decorative search icon with a null contentDescription, drawn at Icon's default size and
     * tint.
     */
    internal val searchFieldIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    /**
     * Same Search icon as searchFieldIcon, kept as its own val so the field and the button can
     * diverge.
     */
    internal val searchButtonIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    /**
     * Restore and Delete are sized to 18 dp so they fit beside list rows. The tint is read from
     * MaterialTheme when the icon composes, so it follows the active theme.
     */
    internal val restoreIconWide: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Restore, contentDescription = "Pulihkan", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

    /**
     * The error colour marks Delete as destructive, unlike the primary-tinted Restore.
     */
    internal val deleteIconWide: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }

    /**
     * Repeats restoreIconWide exactly; keep the two in step when changing size, tint or label.
     */
    internal val restoreIconNarrow: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Restore, contentDescription = "Pulihkan", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

    /**
     * Repeats deleteIconWide exactly: Delete vector, 18 dp, error tint.
     */
    internal val deleteIconNarrow: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
}
