/*
 * Draws an 18dp eye icon whose look is fixed by the isExpanded flag given at construction, so a
 * new instance is needed when that flag changes.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Detail toggle icon, 18dp. */
internal class VisibilityIconSmall(
    private val isExpanded: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Shows VisibilityOff while expanded and Visibility while collapsed, and keeps the
        // description "Detail" in both states; the tint is read from MaterialTheme at composition,
        // so it follows the surrounding theme.
        Icon(
            imageVector = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = "Detail",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
