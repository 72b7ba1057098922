package snr.keikopos.feature.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Held as top-level composable lambdas so every call site passes the same instances as slot
 * content, instead of allocating a new lambda on each recomposition.
 */
private val supplierSearchTitle = @Composable {
    Text("Pencarian Supplier", style = MaterialTheme.typography.labelSmall)
}

private val searchPlaceholder = @Composable {
    Text("Cari nama atau kode...")
}

private val searchIcon = @Composable {
    // A null content description makes this icon invisible to accessibility services.
    Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.primary)
}

private val clearIcon = @Composable {
    Icon(Icons.Default.Cancel, "Clear")
}

private val addIcon = @Composable {
    Icon(
        Icons.Default.Add,
        contentDescription = "Tambah",
        tint = Color.White
    )
}
