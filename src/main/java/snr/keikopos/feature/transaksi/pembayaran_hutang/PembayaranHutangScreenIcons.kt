/*
 * Keeps the icon composables of the debt-payment screen in one object, each a fixed lambda that
 * draws a Material icon. History rows use the 18.dp delete and restore icons, and the supplier
 * search uses the unsized search and cancel icons. Only the delete and restore icons carry a label
 * and a theme tint.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared icon lambdas held once as constants so each use passes the same instance instead of
 * allocating a new composable per recomposition.
 */
internal object PembayaranHutangScreenIcons {
    internal val deleteHistoryIcon: @Composable () -> Unit =
        @Composable {
            // Error tint marks the delete action as destructive; the description gives screen
            // readers a label.
            Icon(imageVector = Icons.Default.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
        }

    /**
     * Decorative search icon; null description keeps screen readers from announcing it.
     */
    internal val historySearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    /**
     * Primary tint sets restore apart from the error-tinted delete, and the "Undelete" label is
     * what screen readers announce.
     */
    internal val undeleteHistoryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Restore, contentDescription = "Undelete", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * Default size, no tint and no label, so the field around this icon must carry its meaning.
     */
    internal val clearSupplierSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Cancel, contentDescription = null)
    }

    /**
     * Draws the same icon as supplierSearchFieldIcon; changing one leaves the other as it is.
     */
    internal val openSupplierSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    internal val supplierSearchFieldIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
}
