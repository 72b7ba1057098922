/*
 * Holds the content of the button that cancels automatic journals: a delete icon, an 8 dp gap and
 * the label. It is kept once in an object, so the screen passes the same instance on every
 * composition.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These suppressions only quiet IDE inspections on naming, lambda style and explicit visibility.
 */
@Suppress("ObjectPropertyName", "ObjectLiteralToLambda", "RedundantVisibilityModifier")
internal object ProsesJurnalScreenButtons {
  /**
   * RowScope receiver lets the icon, an 8dp gap and the text sit in one row as button content. The
   * icon has no description because the text already names the action.
   */
  internal val batalkanJurnalAutoButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Batalkan Jurnal Auto")
  }
}
