/*
 * Holds ready-made composable icon lambdas that can be passed wherever a slot expects a
 * @Composable () -> Unit, so callers don't rebuild the Icon each time. The search, scan and clear
 * icons carry no content description and take the default size. The history icons are shrunk to
 * 18.dp and tinted from the current MaterialTheme color scheme.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PenerimaanPiutangScreenIcons {
    internal val openCustomerSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null
        )
    }

    /**
     * Same content as openCustomerSearchIcon, but a separate property, so changing one leaves the
     * other as it is.
     */
    internal val customerSearchFieldIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null
        )
    }

    /**
     * 18.dp is smaller than the 24.dp Material Icon default, sizing it for the history row.
     */
    internal val historySearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The error tint is read from MaterialTheme when the lambda composes, so it follows whichever
     * theme encloses the caller, and "Hapus" is the label screen readers announce.
     */
    internal val deleteHistoryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Hapus",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The primary tint sets restore apart from the error-tinted delete icon.
     */
    internal val undeleteHistoryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Restore,
            contentDescription = "Undelete",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val scanCustomerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCode,
            contentDescription = null
        )
    }

    /**
     * A null contentDescription gives screen readers no label from this icon itself.
     */
    internal val clearCustomerSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cancel,
            contentDescription = null
        )
    }
}
