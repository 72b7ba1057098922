package snr.keikopos.feature.laporan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Each entry is a stored composable lambda holding the same search icon; contentDescription is
 * null, so accessibility services announce nothing for it.
 */
internal object `ComposableSingletons$ReportFilterDialogKt` {
    internal val `lambda$-1115373505`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    internal val `lambda$151775041`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    internal val `lambda$1665684416`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }
}
