/*
 * Provides a customer search picker built on the shared PickerList. It supplies the loader, a
 * case-insensitive match on kode or nama, and the three texts of each row. A local flag swaps the
 * whole picker for the CustomerScreen form in a fixed-height box. Closing the form clears the flag
 * and the picker is composed again in its place.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.CustomerModel

/**
 * Customer picker (in a sheet): search by kode or name, pick with a click or Enter (arrow keys
 * move the choice); "Tambah" opens the customer form and reloads the list after it.
 */
@Composable
fun CariCustomer(onDismiss: () -> Unit, onSelected: (CustomerModel) -> Unit) {
    val repository = LocalRepositorySwitcher.current.customerRepository
    val showAdd = remember { mutableStateOf(false) }
    // While the form is open, the early return skips PickerList entirely; CustomerScreen runs with
    // showList = false so only the form appears.
    if (showAdd.value) {
        Box(modifier = Modifier.fillMaxWidth().height(560.dp)) { CustomerScreen(onBack = { showAdd.value = false }, showList = false) }
        return
    }
    // Each row gets kode, nama and a detail line of alamat and telepon joined by " · " with blanks
    // dropped, e.g. only a phone gives just the number and both blank give an empty line.
    PickerList(
        title = { Text("Pencarian Customer", style = MaterialTheme.typography.labelSmall) },
        placeholder = { Text("Cari nama atau kode...") },
        searchIcon = { Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.primary) },
        clearIcon = { Icon(Icons.Default.Cancel, "Clear") },
        addIcon = { Icon(Icons.Default.PersonAdd, contentDescription = "Tambah", tint = Color.White) },
        load = { repository.getCustomerList() },
        matches = { c, text -> c.kode.contains(text, ignoreCase = true) || c.nama.contains(text, ignoreCase = true) },
        onDismiss = onDismiss,
        onAdd = { showAdd.value = true },
        onSelected = onSelected,
    ) { c -> Triple(c.kode, c.nama, listOf(c.alamat, c.telepon).filter { it.isNotBlank() }.joinToString(" · ")) }
}
