/*
 * Builds a searchable supplier picker on top of a generic list picker. CariSupplier either shows
 * the supplier form in place of the list or gives PickerList a loader, a match rule on kode and
 * nama, and a row mapper. PickerList loads the list once, filters it by the trimmed search text,
 * and tracks a highlighted index that arrow keys move and Enter picks. The loaded list, the search
 * text and the index are shared state: editing the text resets the index, and the filtered list
 * drives both the rows and the key handling.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.SupplierModel

/**
 * The slot contents are top-level values, so every call passes the same lambda instances to
 * PickerList.
 */
private val supplierSearchTitle = @Composable {
    Text("Pencarian Supplier", style = MaterialTheme.typography.labelSmall)
}

private val searchPlaceholder = @Composable {
    Text("Cari nama atau kode...")
}

private val searchIcon = @Composable {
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

/**
 * Supplier picker (in a sheet): search by kode or name, pick with a click or Enter (arrow keys
 * move the choice); "Tambah" opens the supplier form and reloads the list after it.
 */
@Composable
fun CariSupplier(onDismiss: () -> Unit, onSelected: (SupplierModel) -> Unit) {
    val repository = LocalRepositorySwitcher.current.supplierRepository
    // While showAdd is true, the form replaces the picker and the early return skips PickerList.
    // PickerList then leaves the composition, so its remembered state and load effect start over
    // when it comes back, which reloads the list after an add.
    val showAdd = remember { mutableStateOf(false) }
    if (showAdd.value) {
        Box(modifier = Modifier.fillMaxWidth().height(560.dp)) { SupplierScreen(onBack = { showAdd.value = false }) }
        return
    }
    // The row mapper joins the non-null, non-blank alamat and telepon with " · ". For example, "A"
    // and "B" give "A · B", and two blanks give "", which hides the detail line.
    PickerList(
        title = supplierSearchTitle,
        placeholder = searchPlaceholder,
        searchIcon = searchIcon,
        clearIcon = clearIcon,
        addIcon = addIcon,
        load = { repository.getSupplierList() },
        matches = { s, text -> s.kode.contains(text, ignoreCase = true) || s.nama.contains(text, ignoreCase = true) },
        onDismiss = onDismiss,
        onAdd = { showAdd.value = true },
        onSelected = onSelected,
    ) { s -> Triple(s.kode, s.nama, listOfNotNull(s.alamat, s.telepon).filter { it.isNotBlank() }.joinToString(" · ")) }
}

/**
 * The list of a picker: a search field ([title], [placeholder] and icons as slot content), rows of
 * kode, name and detail ([row]), arrow keys and Enter, a close and an add button.
 */
@Composable
internal fun <T> PickerList(
    title: @Composable () -> Unit,
    placeholder: @Composable () -> Unit,
    searchIcon: @Composable () -> Unit,
    clearIcon: @Composable () -> Unit,
    addIcon: @Composable () -> Unit,
    load: suspend () -> List<T>,
    matches: (T, String) -> Boolean,
    onDismiss: () -> Unit,
    onAdd: () -> Unit,
    onSelected: (T) -> Unit,
    row: (T) -> Triple<String, String, String>,
) {
    val all = remember { mutableStateOf<List<T>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    // -1 means no row is highlighted.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // The filtered list is recomputed only when the loaded list or the search text changes. Blank
    // text shows every item; otherwise matches receives the trimmed text.
    val shown = remember(all.value, search.value) {
        if (search.value.isBlank()) all.value else all.value.filter { matches(it, search.value.trim()) }
    }
    // This runs once each time the picker enters the composition. A failed load is printed and
    // leaves an empty list. Focus goes to the search field only when a hardware keyboard is
    // present.
    LaunchedEffect(Unit) {
        all.value = try { load() } catch (e: Exception) { println("Error loading list: ${e.message}"); emptyList() }
        if (AppState.isHardwareKeyboardAvailable()) focusRequester.requestFocus()
    }
    // The list scrolls to follow the highlight; the range check skips -1 and any index past the
    // filtered list.
    LaunchedEffect(selectedIndex.intValue) {
        if (selectedIndex.intValue in shown.indices) listState.animateScrollToItem(selectedIndex.intValue)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Typing sets the index to 0, so the first match is highlighted and Enter picks it.
            // Blank text, or pressing clear, resets the index to -1.
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it; selectedIndex.intValue = if (it.isBlank()) -1 else 0 },
                label = title,
                placeholder = placeholder,
                leadingIcon = searchIcon,
                trailingIcon = if (search.value.isNotEmpty()) ({ IconButton(onClick = { search.value = ""; selectedIndex.intValue = -1 }, content = clearIcon) }) else null,
                singleLine = true,
                modifier = Modifier.weight(1f).focusRequester(focusRequester).onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (e.key) {
                        // Down from -1 goes to 0 and stops at the last row; with 3 rows, index 2
                        // stays 2. With no rows, lastIndex is -1, so the index stays -1. Returning
                        // true consumes the key so the text field does not act on it.
                        Key.DirectionDown -> { selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(shown.lastIndex); true }
                        // Up stops at the first row, so the highlight never returns to -1 by key.
                        Key.DirectionUp -> { selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0); true }
                        // With no highlight, Enter picks the first row through coerceAtLeast(0).
                        // On an empty list, getOrNull gives null and nothing is picked.
                        Key.Enter, Key.NumPadEnter -> { shown.getOrNull(selectedIndex.intValue.coerceAtLeast(0))?.let(onSelected); true }
                        Key.Escape -> { onDismiss(); true }
                        else -> false
                    }
                },
            )
            FilledIconButton(onClick = onAdd, content = addIcon)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Tutup") }
        }
        Spacer(Modifier.height(8.dp))
        // The list height is capped at 480dp, so long lists scroll inside the picker.
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            itemsIndexed(shown) { index, item ->
                val (kode, nama, detail) = row(item)
                // A click picks its own item whatever row is highlighted; the highlight only
                // compares the row index with selectedIndex.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(if (index == selectedIndex.intValue) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .clickable { onSelected(item) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The kode column and the name column share the width 1:3.
                    Text(kode, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Column(modifier = Modifier.weight(3f)) {
                        Text(nama, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // Detail is shown on one line and only when it is not blank.
                        if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodySmall, color = Color.Gray, maxLines = 1)
                    }
                }
                HorizontalDivider()
            }
            // This message also shows before the load finishes and after a failed load, since the
            // list is empty in both cases.
            if (shown.isEmpty()) item { Text("Data tidak ditemukan", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp)) }
        }
    }
}
