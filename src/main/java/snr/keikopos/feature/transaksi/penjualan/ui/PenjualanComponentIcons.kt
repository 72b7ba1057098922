/*
 * Each property is a ready-made composable slot that callers pass where an icon is expected, so
 * the same glyph, size, tint and spoken label are reused across the sales screens. The lambdas are
 * created once with the object, but the body runs at each composition, so MaterialTheme colors
 * follow whatever theme is active then. Row actions come as a 20 dp set and an 18 dp set.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared icon lambdas used by the sales transaction components. */
object PenjualanComponentIcons {
  /**
   * A null contentDescription makes accessibility services treat the icon as decorative. With no
   * size modifier, the Material3 default of 24 dp applies.
   */
  internal val historySearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
    )
  }

  /**
   * Draws the same as historySearchIcon, but it is a separate value, so changing one leaves the
   * other untouched.
   */
  internal val modalSearchFieldIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
    )
  }

  /**
   * The 20 dp action set uses one tint per action: secondary for print, tertiary for edit, primary
   * for restore and error for delete.
   */
  internal val reprintSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Print,
      contentDescription = "Print",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.secondary,
    )
  }

  internal val editSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Edit",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.tertiary,
    )
  }

  internal val undeleteSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Restore,
      contentDescription = "Undelete",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * "Hapus" is what screen readers announce for this button.
   */
  internal val deleteSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Hapus",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * Same as reprintSaleIcon except for the smaller 18 dp size; the other small variants follow the
   * same pattern.
   */
  internal val smallReprintSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Print,
      contentDescription = "Print",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.secondary,
    )
  }

  internal val smallEditSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Edit",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.tertiary,
    )
  }

  internal val smallUndeleteSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Restore,
      contentDescription = "Undelete",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  internal val smallDeleteSaleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Hapus",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * With no tint given, Icon takes LocalContentColor, so its color comes from the enclosing button
   * or surface.
   */
  internal val editCartItemIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Edit item",
      modifier = Modifier.size(18.dp),
    )
  }

  /**
   * Unlike editCartItemIcon, this sets the error tint, so removing an item stands out as
   * destructive.
   */
  internal val removeCartItemIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Hapus item",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.error,
    )
  }
}
