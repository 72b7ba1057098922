/*
 * Draws one card of the report menu: a header with a tinted icon box, title and description, then
 * a clickable row for each item. A row responds only when the section is enabled and the item has
 * access. A disabled card is drawn at half opacity, and an inactive row is dimmed to 0.4 inside
 * it. The two alphas multiply, so rows of a disabled section appear at about 0.2. Clicking an
 * active row passes only the item's title to onOpenFilter.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens

/**
 * One group of the report menu: a header with [icon], [title] and [description], then its [items].
 * A click on an item calls [onOpenFilter] with the item's title; a disabled group or an item without
 * access is shown dimmed and does nothing.
 */
@Composable
fun ReportSectionComponent(
    title: String,
    description: String,
    icon: DrawableResource,
    accentColor: Color,
    enabled: Boolean,
    items: List<ReportItem>,
    onOpenFilter: (String) -> Unit
) {
    // This alpha covers the whole card, header and rows included.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.5f)) {
        Column(Modifier.padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // A 40 dp rounded box filled with the accent colour at 15 % alpha, holding the
                // icon in the full accent colour.
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(CommonUiDimens.cornerSm)).background(accentColor.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) { Icon(painterResource(icon), contentDescription = title, tint = accentColor, modifier = Modifier.size(22.dp)) }
                // weight(1f) gives the text column the width left after the icon box.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Rows appear in the order of items, with no sorting or filtering.
            items.forEach { item ->
                val active = enabled && item.hasAccess
                // clip comes before clickable so the press ripple keeps the rounded shape. With
                // enabled false, clickable ignores clicks, so an inactive row never calls
                // onOpenFilter.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm))
                        .clickable(enabled = active) { onOpenFilter(item.title) }
                        .alpha(if (active) 1f else 0.4f)
                        .padding(horizontal = CommonUiDimens.spacingSm, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    // No content description, since the item's title is shown as text next to the
                    // icon.
                    Icon(painterResource(item.icon), contentDescription = null, tint = accentColor, modifier = Modifier.size(18.dp))
                    Column(Modifier.weight(1f)) {
                        Text(item.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        Text(item.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
