/*
 * Shared display pieces for menus and sheets: a badge, a menu card, a segmented tab row, a
 * currency amount and a sheet header. MenuCard draws each of its badges with BadgeBox in the
 * card's own colour, so the badges match the icon tint. ModernTab holds no selection state: the
 * caller passes selectedId and updates it when onTabSelected reports a tab id. Spacing, corners
 * and control heights come from CommonUiDimens, and colours come from MaterialTheme unless given.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** A small rounded label: [text] in [fg] on a solid [color]. */
@Composable
fun BadgeBox(
    text: String,
    color: Color = MaterialTheme.colorScheme.primary,
    fg: Color = Color.White,
    fontSize: TextUnit = 11.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
) {
    // Modifier order matters here. Clipping before the background rounds the fill. Padding after
    // the background keeps the padding inside the coloured area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        // Text is kept to one line, and no overflow is set, so a long text is cut rather than
        // ellipsized.
        Text(text, color = fg, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1)
    }
}

/**
 * A menu card: the icon on a tint of [color], the title, [description] cut to [maxLines] lines,
 * and the [badges] in a row below.
 */
@Composable
fun MenuCard(
    title: String,
    description: String,
    icon: DrawableResource,
    badges: List<String>,
    color: Color = MaterialTheme.colorScheme.primary,
    maxLines: Int = 2,
    onClick: () -> Unit,
) {
    // The click target is the whole card, including its padding and icon.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(CommonUiDimens.cornerMd),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier.padding(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        ) {
            // The icon sits on a 44 dp rounded square filled with the card colour at 15% alpha,
            // while the icon itself is drawn in the full colour.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(CommonUiDimens.cornerSm))
                    .background(color.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // The title doubles as the icon's accessibility description.
                Icon(painterResource(icon), contentDescription = title, tint = color, modifier = Modifier.size(24.dp))
            }
            // Weight 1 gives the text column the width left after the icon, so long titles and
            // descriptions ellipsize instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spacer and the badge row are emitted only when there are badges, so a card
                // without badges has no empty gap.
                if (badges.isNotEmpty()) {
                    Spacer(Modifier.height(CommonUiDimens.spacingXXs))
                    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)) {
                        badges.forEach { BadgeBox(it, color = color) }
                    }
                }
            }
        }
    }
}

/** One tab of a [ModernTab]: its key, label and icon. */
data class ModernTabItem(val id: String, val title: String, val icon: ImageVector)

/**
 * A segmented row of [tabs]; the one whose id is [selectedId] is filled. A click reports the
 * tab's id. [compact] uses the compact control height, [showIcon] draws each tab's icon.
 */
@Composable
fun ModernTab(
    tabs: List<ModernTabItem>,
    selectedId: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    showIcon: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(CommonUiDimens.cornerSm))
            .background(colors.surfaceVariant)
            .padding(CommonUiDimens.spacingXXs),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs),
    ) {
        // A tab is filled when its id equals selectedId. If no id matches, no tab is filled; if
        // ids repeat, every matching tab is filled.
        tabs.forEach { tab ->
            val selected = tab.id == selectedId
            // Weight 1 on each tab gives all tabs equal widths. Clipping comes before the
            // background and clickable, so the fill and the ripple are rounded. The padding comes
            // after clickable, so the padded area still responds to taps.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = if (compact) CommonUiDimens.compactControlHeight else CommonUiDimens.controlHeight)
                    .clip(RoundedCornerShape(CommonUiDimens.cornerSm))
                    .background(if (selected) colors.primary else Color.Transparent)
                    .clickable { onTabSelected(tab.id) }
                    .padding(horizontal = CommonUiDimens.spacingXs),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the label share one colour, onPrimary on the filled tab and
                // onSurfaceVariant otherwise.
                val contentColor = if (selected) colors.onPrimary else colors.onSurfaceVariant
                // The spacer is inside the icon branch, so a tab without an icon has no leading
                // gap.
                if (showIcon) {
                    Icon(tab.icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(CommonUiDimens.spacingXs))
                }
                Text(tab.title, color = contentColor, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

/** An amount as "Rp " and its [formatCurrency] text. */
@Composable
fun CurrencyText(amount: Double, style: TextStyle = LocalTextStyle.current, color: Color = Color.Unspecified) {
    // The text is "Rp " followed by the formatCurrency text, and the colour defaults to
    // Unspecified, which lets the style decide.
    Text("Rp ${formatCurrency(amount)}", style = style, color = color)
}

/** A sheet header: title and subtitle, and a close button at the end. */
@Composable
fun LocalHeaderSection(title: String, subtitle: String, onClose: () -> Unit) {
    // The weighted column takes all width except the close button's, so the button stays at the
    // end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The close button only calls onClose; hiding the sheet is up to the caller.
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Tutup")
        }
    }
}
