package snr.keikopos.feature.akuntansi.jurnal_umum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A custom getter returns a new lambda on each read, so callers comparing instances across
 * recompositions never see the same object; Compose may then treat slots taking it as changed.
 */
val simpanIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Save, "Simpan (F12)")
    }

/**
 * Receiver is RowScope so this can be passed straight as a Button content slot; the 16dp icon and
 * 12sp text keep it compact beside other row controls.
 */
val tambahBarisButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(2.dp))
        Text("Tambah Baris", fontSize = 12.sp)
    }

val simpanJurnalButtonContent: @Composable RowScope.() -> Unit
    get() = {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(4.dp))
        Text("Simpan Jurnal (F12)")
    }

/**
 * A null contentDescription leaves the icon unannounced by accessibility services, so the
 * surrounding control must carry the label.
 */
val cancelIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Cancel, null)
    }

val searchIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))
    }

val refreshIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Refresh, "Refresh")
    }

/**
 * Tint reads MaterialTheme inside the lambda, so the color follows the theme where the icon is
 * composed, not where it is defined.
 */
val editIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Edit, "Edit", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.tertiary)
    }

val deleteIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Delete, "Hapus", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
    }

val closeIcon: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Close, "Tutup")
    }

/**
 * Identical to closeIcon; changing one does not change the other.
 */
val closeIconAlt: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Close, "Tutup")
    }

val searchIconAlt: @Composable () -> Unit
    get() = {
        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))
    }
