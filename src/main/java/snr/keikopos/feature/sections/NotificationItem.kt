/*
 * Holds the title, message, style name and vector icon for one notification.
 */
package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.vector.ImageVector

data class NotificationItem(
    val title: String,
    val message: String,
    val style: String,
    val icon: ImageVector
)
