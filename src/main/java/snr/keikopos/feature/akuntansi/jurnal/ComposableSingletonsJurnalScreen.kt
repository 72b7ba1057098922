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

@Suppress("ObjectPropertyName", "ObjectLiteralToLambda", "RedundantVisibilityModifier")
internal object `ComposableSingletons$JurnalScreenKt` {
  /**
   * Each value here is a fixed, stateless icon or label kept once in this object, so every use
   * shares the same instance.
   */
  internal val `lambda$-1612907779`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.FilterList, contentDescription = "Filter")
  }

  internal val `lambda$1878502566`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh")
  }

  /**
   * The search icon has no content description, so screen readers skip it. It is fixed at 18dp.
   */
  internal val `lambda$-1569059095`: @Composable () -> Unit = @Composable {
    Icon(modifier = Modifier.size(18.dp), imageVector = Icons.Default.Search, contentDescription
        = null)
  }

  /**
   * RowScope receiver lets this label be passed directly as button content.
   */
  internal val `lambda$-291045161`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Reset")
  }

  /**
   * "Tutup" is the spoken label for the close icon.
   */
  internal val `lambda$-227893031`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Tutup")
  }
}
