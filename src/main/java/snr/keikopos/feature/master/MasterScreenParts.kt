package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonDivider
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

// The frame the master screens written after the first commit share (supplier, lokasi, EDC,
// biaya, hak akses): the layout of CustomerScreen and UserScreen.

/**
 * Top bar and card; in the card the [form] and, on a wide screen, the [list] beside it (45/55).
 * Otherwise the list opens in a sheet while [showListDialog] is set. Escape closes the screen;
 * the snackbars show at the bottom in the colour of [toastLevel].
 */
@Composable
internal fun MasterCrudFrame(
    title: String,
    subtitle: String,
    listTitle: String,
    onBack: () -> Unit,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>,
    form: @Composable ColumnScope.() -> Unit,
    list: @Composable (Modifier) -> Unit,
) {
    if (showListDialog.value) {
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showListDialog.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isWideScreen = isWideScreen.value,
            maxHeightFraction = 0.9f,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(listTitle, style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = { showListDialog.value = false }) { Icon(Icons.Default.Close, contentDescription = "Tutup") }
                }
                Spacer(Modifier.height(16.dp))
                list(Modifier.fillMaxSize())
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize()
            .onKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onBack(); true } else false },
    ) {
        CommonTopAppBar(title = title, subtitle = subtitle, onBack = onBack)
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    Column(
                        modifier = Modifier.weight(if (isWideScreen.value) 0.45f else 1f).fillMaxHeight()
                            .verticalScroll(rememberScrollState()),
                        content = form,
                    )
                    if (isWideScreen.value) {
                        Spacer(Modifier.width(32.dp))
                        list(Modifier.weight(0.55f).fillMaxHeight())
                    }
                }
                SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
                    CustomToastSnackbar(data, toastLevel.value)
                }
            }
        }
    }
}

/** The form's title: "Edit …" while editing, else "Tambah … Baru". */
@Composable
internal fun MasterFormTitle(isEdit: Boolean, what: String) {
    Text(
        text = if (isEdit) "Edit $what" else "Tambah $what Baru",
        modifier = Modifier.padding(bottom = 16.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** SIMPAN (UPDATE while editing) and BATAL; HAPUS below them while editing. */
@Composable
internal fun MasterFormButtons(isEdit: Boolean, isProcessing: Boolean, onSave: () -> Unit, onCancel: () -> Unit, onDelete: () -> Unit) {
    Spacer(Modifier.height(24.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CommonCompactButton(
            text = if (isEdit) "UPDATE" else "SIMPAN",
            onClick = onSave,
            modifier = Modifier.weight(1f),
            icon = if (isEdit) Icons.Default.Edit else Icons.Outlined.CheckCircle,
            isLoading = isProcessing,
        )
        CommonCompactButton(
            text = "BATAL",
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            icon = Icons.Default.Cancel,
            enabled = !isProcessing,
            containerColor = MaterialTheme.colorScheme.error,
        )
    }
    if (isEdit) {
        Spacer(Modifier.height(8.dp))
        CommonCompactButton(
            text = "HAPUS",
            onClick = onDelete,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.Delete,
            isLoading = isProcessing,
            containerColor = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * A list with its title, search field and column header ([columns]: header and weight; a fixed
 * 48dp "Aksi" column follows). [rows] draws the rows, e.g. with [MasterListRow].
 */
@Composable
internal fun MasterListSection(
    title: String,
    searchText: MutableState<String>,
    searchPlaceholder: String,
    isWideScreen: State<Boolean>,
    columns: List<Pair<String, Float>>,
    modifier: Modifier = Modifier,
    rows: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            CommonCompactOutlinedInput(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                label = "Cari",
                modifier = Modifier.width(if (isWideScreen.value) 200.dp else 150.dp),
                placeholder = searchPlaceholder,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            columns.forEach { (header, weight) ->
                Text(header, modifier = Modifier.weight(weight), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            }
            Text("Aksi", modifier = Modifier.width(48.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), content = rows)
    }
}

/** One zebra-striped list row: [cells] (text and weight) and an edit button described [editDescription]. */
@Composable
internal fun MasterListRow(index: Int, cells: List<Pair<String, Float>>, editDescription: String, onEdit: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (index % 2 == 1) CommonUiDimens.ZebraStripeColor else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onEdit)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        cells.forEach { (text, weight) ->
            Text(text, modifier = Modifier.weight(weight), style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        Box(modifier = Modifier.width(48.dp), contentAlignment = Alignment.Center) {
            IconButton(onClick = onEdit, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Edit, contentDescription = editDescription, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            }
        }
    }
    CommonDivider()
}

/** Shows a message in the snackbar at its level; the newest message replaces the one on screen instead of waiting behind it. */
internal fun snackbarNotifier(scope: CoroutineScope, snackbarHostState: SnackbarHostState, toastLevel: MutableState<ToastLevel>): (ToastLevel, String) -> Unit =
    { level, message ->
        toastLevel.value = level
        snackbarHostState.currentSnackbarData?.dismiss()
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

/** The line shown instead of rows when a list (or its search) is empty. */
@Composable
internal fun MasterListEmpty() {
    Text("Data tidak ditemukan", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
}
