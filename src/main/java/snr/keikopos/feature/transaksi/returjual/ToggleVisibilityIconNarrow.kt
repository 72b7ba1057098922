/*
 * Stateless eye icon for a return-sale row. The caller holds isExpanded and the click, and this
 * picks the vector from it on each composition.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows the crossed-out eye while expanded, meaning tapping will hide; otherwise the open eye. The
 * description stays "Lihat" in both states, fixed at 18dp.
 */
@Composable
private fun ToggleVisibilityIconNarrow(isExpanded: Boolean) {
    // The primary tint and 18 dp size match ReturJualHistoryIcons.restoreIcon, so the row's icons
    // look alike.
    Icon(
        imageVector = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = "Lihat",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
