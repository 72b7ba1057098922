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
object ComposableSingletonsReturBeliModals {
    internal val `lambda$357265445`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    internal val `lambda$1437489962`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    /**
     * Restore and Delete are sized to 18 dp so they fit beside list rows. The tint is read from
     * MaterialTheme when the icon composes, so it follows the active theme.
     */
    internal val `lambda$-478886607`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Restore, contentDescription = "Pulihkan", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

    /**
     * The error colour marks Delete as destructive, unlike the primary-tinted Restore.
     */
    internal val `lambda$-281966982`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }

    internal val `lambda$-1824441679`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Restore, contentDescription = "Pulihkan", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

    internal val `lambda$-1627522054`: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
}
