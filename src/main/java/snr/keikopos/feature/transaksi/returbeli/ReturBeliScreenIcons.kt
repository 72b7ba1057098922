/*
 * Collects the screen's icon slots as composable lambdas that buttons and fields take as icon
 * content, so each icon is written once and referenced by name. Theme colours inside them are read
 * when the slot composes. backIcon and removeCartItemIcon are the two that carry a
 * contentDescription.
 */
package snr.keikopos.feature.transaksi.returbeli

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
 * These icon slots for the return-purchase screen are held as fixed values, so they are not
 * rebuilt on each recomposition.
 */
object ReturBeliScreenIcons {
    /**
     * This is the only icon here with a spoken label, so screen readers can announce the back
     * action.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBackIos,
            contentDescription = "Kembali",
        )
    }

    /**
     * A null contentDescription makes the QR and search icons decorative. The surrounding control
     * has to supply the accessible label.
     */
    internal val barcodeScanIconWide: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.QrCode, contentDescription = null) }

    /**
     * Search icon at Icon's default size and tint, with no description of its own.
     */
    internal val barcodeSearchIconWide: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    /**
     * Same QrCode icon as barcodeScanIconWide; the two vals must be edited together to stay alike.
     */
    internal val barcodeScanIconNarrow: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.QrCode, contentDescription = null) }

    /**
     * Same Search icon as barcodeSearchIconWide, likewise undescribed and default-sized.
     */
    internal val barcodeSearchIconNarrow: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    /**
     * This is sized to 18 dp to fit inside an item row and tinted with the error colour because it
     * removes the item.
     */
    internal val removeCartItemIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Hapus item", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
}
