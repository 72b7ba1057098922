/*
 * Draws the small detail toggle icon for a transfer row, choosing its eye glyph from an expanded
 * flag fixed at construction.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ExpandDetailIcon(
    private val isExpanded: Boolean
) {
    @Composable
    operator fun invoke() {
        // Expanded rows show the crossed-out eye and collapsed rows show the open eye, at 18 dp in
        // the theme's primary color; a flag change needs a new instance.
        Icon(
            imageVector = if (isExpanded) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = "Detail",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
