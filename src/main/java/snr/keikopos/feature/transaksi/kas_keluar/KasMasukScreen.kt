/*
 * Builds the cash-in screen by creating a view model for the "MASUK" kind and passing it to the
 * shared KasScreenContent, along with a title, a back callback and a set of icon composables. Each
 * private composable draws one Material icon. The edit, restore and delete icons are fixed at 20dp
 * and tinted by theme role, while the others keep the default tint.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager

@Composable
private fun searchIcon() = Icon(Icons.Default.Search, null)

@Composable
private fun cancelIcon() = Icon(Icons.Default.Cancel, null)

/**
 * A search icon at 18dp, alongside the default-sized one above.
 */
@Composable
private fun searchIconSized() =
    Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))

@Composable
private fun refreshIcon() =
    Icon(Icons.Default.Refresh, "Refresh")

/**
 * Edit, restore and delete use different theme colors (tertiary, primary, error) so the three
 * same-sized actions stand apart.
 */
@Composable
private fun editIcon() =
    Icon(Icons.Default.Edit, "Edit", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.tertiary)

@Composable
private fun restoreIcon() =
    Icon(Icons.Default.Restore, "Undelete", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)

@Composable
private fun deleteIcon() =
    Icon(Icons.Default.Delete, "Hapus", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)

/** Cash in (Kas Masuk): money put into the till, with a note and optionally the account it comes from. */
@Composable
fun KasMasukScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed only on repositorySwitcher, so a new switcher builds a fresh KasViewModel, but a
    // changed sessionManager alone keeps the old one.
    val viewModel = remember(repositorySwitcher) { KasViewModel(repositorySwitcher, sessionManager, "MASUK") }
    // Icons go in as lambdas so KasScreenContent composes each one where it places it.
    KasScreenContent(
        viewModel, "Kas Masuk", onBack,
        KasIcons({ searchIcon() }, { cancelIcon() }, { searchIconSized() }, { refreshIcon() }, { editIcon() }, { restoreIcon() }, { deleteIcon() })
    )
}
