/*
 * Holds the display data for one master menu entry. As a data class, two entries are equal only
 * when all six fields match.
 */
package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource

data class MasterMenuItem(
    val title: String,
    val description: String,
    val icon: DrawableResource,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean
)
