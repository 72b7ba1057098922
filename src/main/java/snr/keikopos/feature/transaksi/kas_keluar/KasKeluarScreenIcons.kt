/*
 * Gathers in one internal object the seven icon slots that the cash-out screen hands to KasIcons.
 * These are three undescribed icons for search and cancel, a described refresh icon, and three row
 * actions.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared icon content used by KasKeluarScreen.
internal object KasKeluarScreenIcons {
  /**
   * Each slot is built once when the object loads and then reused, so the icon lambdas are not
   * re-created on every recomposition of the screen.
   */
  var searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
    )
  }
    /**
     * The setter is private, so only this object can replace a slot and callers always get the
     * same lambda instance.
     */
    private set

  /**
   * Cancel carries no description, so the button that wraps it has to give the accessible label.
   */
  var cancelIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Cancel,
        contentDescription = null,
    )
  }
    private set

  /**
   * Same Search image as searchIcon, fixed at 18dp, which is smaller than the 20dp row actions.
   */
  var searchSmallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
  }
    private set

  /**
   * Refresh keeps the default size and is the only plain slot with a description.
   */
  var refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh",
    )
  }
    private set

  /**
   * The Edit, Undelete and Hapus icons share a 20.dp size and tell the actions apart by their
   * theme tint.
   */
  var editIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "Edit",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.tertiary,
    )
  }
    private set

  var restoreIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Restore,
        contentDescription = "Undelete",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
  }
    private set

  var deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.error,
    )
  }
    private set
}
