/*
 * Holds the purchase history row icons as prebuilt composable lambdas in two sets: 20.dp for the
 * standard layout and 18.dp for the compact one. HistoryRow chooses between them using its compact
 * flag. Edit, delete and restore carry labels and theme colours, while the two search icons are
 * decorative.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each property holds one composable lambda that is built once and reused, so recomposition does
 * not allocate a new lambda. The numeric key passed first identifies the lambda; `false` leaves it
 * untracked, which fits because none of these bodies captures changing state.
 */
internal object PembelianHistoryIcons {
  /**
   * Declared var, so code in this module may replace an icon, and readers get whatever value is
   * set when they compose.
   */
  internal var searchIcon: @Composable () -> Unit = composableLambdaInstance(
      -822024910,
      false) @Composable {
      // A null content description makes the icon decorative, so accessibility services skip it
      // and the surrounding field must carry the meaning.
      Icon(Icons.Default.Search, null);
      } as @Composable () -> Unit

  /**
   * Draws the same icon as searchIcon; the compact layout uses this one for its search field.
   */
  internal var compactSearchIcon: @Composable () -> Unit = composableLambdaInstance(
      1373839287, false) @Composable {
      Icon(Icons.Default.Search, null);
      } as @Composable () -> Unit

  internal var editIcon: @Composable () -> Unit = composableLambdaInstance(
      -555033858, false) @Composable {
      // This 20.dp Edit, Delete and Restore set pairs with the 18.dp set below. Changing a colour
      // or label in one set without the other makes the two sets look different.
      Icon(
              Icons.Default.Edit,
              "Edit",
              Modifier.size(20.dp),
              MaterialTheme.colorScheme.secondary);
      } as @Composable () -> Unit

  internal var deleteIcon: @Composable () -> Unit = composableLambdaInstance(
      -941983513, false) @Composable {
      // The error colour marks deletion as destructive. The "Hapus" label is what screen readers
      // announce.
      Icon(
              Icons.Default.Delete,
              "Hapus",
              Modifier.size(20.dp),
              MaterialTheme.colorScheme.error);
      } as @Composable () -> Unit

  internal var undeleteIcon: @Composable () -> Unit = composableLambdaInstance(
      -293408427, false) @Composable {
      // Restore uses the primary colour, which sets it apart from Delete.
      Icon(
              Icons.Default.Restore,
              "Undelete",
              Modifier.size(20.dp),
              MaterialTheme.colorScheme.primary);
      } as @Composable () -> Unit

  /**
   * Compact set: the same icons, labels and colours as the 20.dp set, drawn at 18.dp.
   */
  internal var compactEditIcon: @Composable () -> Unit = composableLambdaInstance(
      -1480141442, false) @Composable {
      Icon(
              Icons.Default.Edit,
              "Edit",
              Modifier.size(18.dp),
              MaterialTheme.colorScheme.secondary);
      } as @Composable () -> Unit

  /**
   * Uses the same error colour and "Hapus" label as deleteIcon, so both layouts announce deletion
   * alike.
   */
  internal var compactDeleteIcon: @Composable () -> Unit = composableLambdaInstance(
      -1867091097, false) @Composable {
      Icon(
              Icons.Default.Delete,
              "Hapus",
              Modifier.size(18.dp),
              MaterialTheme.colorScheme.error);
      } as @Composable () -> Unit

  /**
   * Compact restore matches undeleteIcon in colour and label and differs only in size.
   */
  internal var compactUndeleteIcon: @Composable () -> Unit = composableLambdaInstance(
      -1218516011, false) @Composable {
      Icon(
              Icons.Default.Restore,
              "Undelete",
              Modifier.size(18.dp),
              MaterialTheme.colorScheme.primary);
      } as @Composable () -> Unit
}
