/*
 * Describes one shortcut by its title, description, icon and colour, and pairs it with a
 * permission string and a NavigationItem.
 */
package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import snr.keikopos.feature.NavigationItem

internal data class ShortcutData(
    val title: String,
    val desc: String,
    val icon: ImageVector,
    val color: Color,
    val permission: String,
    val navItem: NavigationItem
)
