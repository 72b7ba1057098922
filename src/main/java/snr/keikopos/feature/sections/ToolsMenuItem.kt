/*
 * Holds one tools-menu entry's display data, its access and loading flags, and the action run on
 * click; isLoading defaults to false.
 */
package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource

data class ToolsMenuItem(
    val title: String,
    val description: String,
    val icon: DrawableResource,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean,
    val isLoading: Boolean = false,
    val onClick: () -> Unit
)
