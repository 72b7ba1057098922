package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Icon or progress ring, then the text, as the content of a button row. */
@Composable
private fun ButtonLabel(text: String?, icon: ImageVector?, isLoading: Boolean, color: Color) {
    if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = color)
        Spacer(Modifier.width(CommonUiDimens.spacingXs))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(CommonUiDimens.spacingXs))
    }
    if (text != null) {
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A filled button of the compact control height. While [isLoading] a progress ring replaces the
 * icon and clicks are ignored.
 */
@Composable
fun CommonCompactButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
) {
    Button(
        onClick = { if (!isLoading) onClick() },
        modifier = modifier.heightIn(min = CommonUiDimens.compactControlHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXXs),
    ) {
        ButtonLabel(text, icon, isLoading, contentColor)
    }
}

/** An outlined button of the compact control height; [color] tints the border, text and icon. */
@Composable
fun CommonCompactOutlinedButton(
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = CommonUiDimens.compactControlHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        border = BorderStroke(1.dp, if (enabled) color else color.copy(alpha = 0.38f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
        contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXXs),
    ) {
        ButtonLabel(text, icon, false, color)
    }
}

/** The full-width main action of a form. While [isLoading] it shows a progress ring and ignores clicks. */
@Composable
fun CommonPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    Button(
        onClick = { if (!isLoading) onClick() },
        modifier = modifier.fillMaxWidth().heightIn(min = CommonUiDimens.controlHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
    ) {
        ButtonLabel(text, null, isLoading, MaterialTheme.colorScheme.onPrimary)
    }
}

/** An icon button [size] across, the icon inset by [padding]. */
@Composable
fun CommonIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
    size: Dp = 40.dp,
    padding: Dp = 8.dp,
) {
    IconButton(onClick = onClick, modifier = Modifier.size(size)) {
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.fillMaxSize().padding(padding))
    }
}
