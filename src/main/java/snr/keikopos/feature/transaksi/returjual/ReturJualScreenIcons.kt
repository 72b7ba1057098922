/*
 * Holds the return-sale screen's icon slots as composable lambdas that buttons and fields take as
 * icon content, so each icon is declared once. Only backIcon and removeCartItemIcon carry a
 * contentDescription. Where a tint is set, it is read from MaterialTheme when the slot composes.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared icon instances for the screen, each built once for the life of this object.
 */
internal object ReturJualScreenIcons {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts; it keeps a description because it is
     * the back control.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBackIos,
        contentDescription = "Kembali"
    ) }

    /**
     * QR and search icons have null descriptions, so the labels around them must name the action.
     */
    internal val barcodeScanIconWide: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.QrCode,
        contentDescription = null
    ) }

    /**
     * Search icon at Icon's default size and tint; the plain Modifier changes nothing.
     */
    internal val barcodeSearchIconWide: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.Search,
        contentDescription = null
    ) }

    /**
     * Identical to barcodeScanIconWide but a separate val, so edits to one do not reach the other.
     */
    internal val barcodeScanIconNarrow: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.QrCode,
        contentDescription = null
    ) }

    /**
     * Identical to barcodeSearchIconWide and likewise left undescribed.
     */
    internal val barcodeSearchIconNarrow: @Composable () -> Unit = { Icon(
        modifier = Modifier,
        imageVector = Icons.Default.Search,
        contentDescription = null
    ) }

    /**
     * The error tint and the fixed 18.dp size mark this as the removal control for one item.
     */
    internal val removeCartItemIcon: @Composable () -> Unit = { Icon(
        modifier = Modifier
            .size(18.dp),
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus item",
        tint = MaterialTheme.colorScheme.error
    ) }

}
