package snr.keikopos.feature.akuntansi.coa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NewLabel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*---------------------------- @Composable functions -----------------------------*/

/*----- Icons -----*/
private val addAccountHeaderIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.NewLabel,
        "Tambah Header",
    )
}

private val addAccountIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Add,
        "Tambah Akun",
    )
}

/**
 * Null content description: this icon carries no spoken label, so screen readers skip it.
 */
private val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Search, null,
        modifier = Modifier.size(18.dp)
    )
}

/**
 * Edit and delete icons are 12 dp, smaller than the 18 dp search and button icons, and tinted from
 * the theme (tertiary for edit, error for delete), so they follow light and dark color schemes.
 */
private val editIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Edit,
        null,
        modifier = Modifier.size(12.dp),
        tint = MaterialTheme.colorScheme.tertiary
    )
}

private val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        null,
        modifier = Modifier.size(12.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * RowScope receiver lets this lambda fill a button's row slot; the 4 dp spacer keeps the icon
 * apart from the "Hapus" label.
 */
private val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Delete, null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text("Hapus")
}

/**
 * The label names Escape, so the dialog using it should also close on that key.
 */
private val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Batal (Escape)")
}
