/*
 * Provides three ready composable lambdas, each drawing the filled search icon, for use as
 * search-field icons.
 */
package snr.keikopos.feature.laporan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Each entry is a stored composable lambda holding the same search icon; contentDescription is
 * null, so accessibility services announce nothing for it.
 */
internal object ReportFilterDialogIcons {
    /**
     * Stored as values, so every read returns the same lambda instance instead of building a new
     * one.
     */
    internal val supplierSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    internal val customerSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    internal val barangSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }
}
