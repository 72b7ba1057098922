/*
 * Holds two reusable composable icon lambdas, created once and shared by whichever callers invoke
 * them: a QR-code icon without a content description, and an add icon that has a text label and is
 * tinted with the theme's primary color.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object PembelianItemEntryIcons {
  /**
   * Declared var, so callers may swap the lambda; the null content description leaves this icon
   * unannounced by accessibility services.
   */
  internal var scanBarcodeIcon: @Composable () -> Unit = composableLambdaInstance(
      756007086, false) @Composable {
      Icon(Icons.Default.QrCode, null);
      } as @Composable () -> Unit

  internal var addMasterBarangIcon: @Composable () -> Unit = composableLambdaInstance(
      -2128404006, false) @Composable {
      // The tint is read from MaterialTheme at composition time, so it follows whatever theme
      // wraps the calling composable.
      Icon(
              Icons.Default.Add,
              "Tambah Barang Master",
              tint = MaterialTheme.colorScheme.primary);
      } as @Composable () -> Unit
}
