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
internal object ComposableSingletonsReturJualModalsKt {

    /**
     * Decorative search icon: the null contentDescription makes accessibility services skip it, so
     * nearby text must say what it does.
     */
    internal val lambda938610715: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.Search,
        contentDescription = null
    ) }

    internal val lambda2018835232: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.Search,
        contentDescription = null
    ) }

    /**
     * Restore is tinted primary and delete is tinted error at the same 18.dp size, so the two read
     * as opposite actions.
     */
    internal val lambda1479594973: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Restore,
        contentDescription = "Pulihkan",
        tint = MaterialTheme.colorScheme.primary
    ) }

    internal val lambda1676514598: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus",
        tint = MaterialTheme.colorScheme.error
    ) }

    /**
     * Same content as lambda1479594973 but a separate instance; edit both to keep them matching.
     */
    internal val lambda134039901: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Restore,
        contentDescription = "Pulihkan",
        tint = MaterialTheme.colorScheme.primary
    ) }

    internal val lambda330959526: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus",
        tint = MaterialTheme.colorScheme.error
    ) }

}
