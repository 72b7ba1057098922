/*
 * Holds a report entry's title, description, icon and access flag, which defaults to true.
 */
package snr.keikopos.feature.laporan

import org.jetbrains.compose.resources.DrawableResource

data class ReportItem(
    val title: String,
    val description: String,
    val icon: DrawableResource,
    val hasAccess: Boolean = true
)
