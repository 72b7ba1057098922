/*
 * Draws the eye toggle for an expandable row from one Boolean. It keeps no state: the caller owns
 * isExpanded and must recompose this icon when it flips.
 */
package snr.keikopos.feature.transaksi.returbeli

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
 * Shows VisibilityOff when expanded and Visibility when collapsed. The description is "Lihat"
 * either way, so accessibility services hear no state change.
 */
@Composable
private fun VisibilityIconNarrow(isExpanded: Boolean) {
    // The 18 dp size and primary tint are the same as the restore icons in ReturBeliHistoryIcons.
    Icon(
        imageVector = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = "Lihat",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
