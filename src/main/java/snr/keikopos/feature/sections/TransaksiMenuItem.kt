/*
 * Holds the display data for one Transaksi menu card and whether access is granted; unlike
 * ToolsMenuItem, it has no click action.
 */
package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource

data class TransaksiMenuItem(
    val title: String,
    val description: String,
    val icon: DrawableResource,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean
)
