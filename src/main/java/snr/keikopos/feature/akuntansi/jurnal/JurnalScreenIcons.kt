/*
 * Holds the fixed icon and label slots of the journal list screen as composable lambdas in one
 * object. The screen passes them straight into IconButton, text field and button content
 * parameters.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These suppressions only silence IDE inspections on property naming, lambda style and explicit
 * visibility; they change no behaviour.
 */
@Suppress("ObjectPropertyName", "ObjectLiteralToLambda", "RedundantVisibilityModifier")
internal object JurnalScreenIcons {
  /**
   * Each value here is a fixed, stateless icon or label kept once in this object, so every use
   * shares the same instance.
   */
  internal val filterIcon: @Composable () -> Unit = @Composable {
    // The description names the action for screen readers, since the icon button carries no text.
    Icon(imageVector = Icons.Default.FilterList, contentDescription = "Filter")
  }

  internal val refreshIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh")
  }

  /**
   * The search icon has no content description, so screen readers skip it. It is fixed at 18dp.
   */
  internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(modifier = Modifier.size(18.dp), imageVector = Icons.Default.Search, contentDescription
        = null)
  }

  /**
   * RowScope receiver lets this label be passed directly as button content.
   */
  internal val resetButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // A plain text label with no icon; the RowScope receiver goes unused here.
    Text(text = "Reset")
  }

  /**
   * "Tutup" is the spoken label for the close icon.
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Tutup")
  }
}
