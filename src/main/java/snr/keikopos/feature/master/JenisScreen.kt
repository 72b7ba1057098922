/*
 * Edits item categories keyed by kode, using its own layout rather than MasterCrudFrame. loadData
 * reads the list, filtering happens during composition, and the form holds one JenisModel. Next on
 * the kode looks the kode up in the loaded list. Save and delete write through the repository,
 * reload, notify and reset. With onResultSelection set, a saved item or a clicked row is passed to
 * the caller. Messages go through notify into a SnackbarHost laid over the bottom of the screen.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JenisModel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.util.BackHandler

/**
 * Item categories (jenis): add, edit, delete and search. With [onResultSelection] it is a picker:
 * choosing a row, or saving a new jenis, hands that jenis back.
 */
@Composable
fun JenisScreen(
    onBack: () -> Unit,
    onResultSelection: ((JenisModel) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val repositorySwitcher = LocalRepositorySwitcher.current
    val jenisRepo = repositorySwitcher.jenisRepository
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val listJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val jenis = remember { mutableStateOf(JenisModel()) }
    val isEdit = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    BackHandler { onBack() }

    // Remembered per repository, so the same loader survives recompositions; a different
    // repository from the switcher yields a new one. Failures are only printed.
    val loadData: suspend () -> Unit = remember(jenisRepo) {
        suspend {
            try {
                listJenis.value = jenisRepo.getJenisList()
            } catch (e: Exception) {
                println("Error loading Jenis: ${e.message}")
            }
        }
    }

    // Every message on this screen goes through this, with a ToastLevel.
    val notify = snackbarNotifier(scope, snackbarHostState, toastLevel)

    // Leaves searchText alone, so the list stays filtered after a save or a delete.
    fun reset() {
        jenis.value = JenisModel()
        isEdit.value = false
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Kode and nama are trimmed before the checks and before storing. There is no duplicate check
    // and isEdit is not read, so a kode already in the list is passed to saveJenis as it is.
    val saveJenis: suspend () -> Unit = {
        val item = jenis.value.copy(kode = jenis.value.kode.trim(), nama = jenis.value.nama?.trim())
        when {
            // Only the first failing check is reported, and nothing is written.
            item.kode.isBlank() -> notify(ToastLevel.Warning, "Kode tidak boleh kosong")
            item.nama.isNullOrBlank() -> notify(ToastLevel.Warning, "Nama tidak boleh kosong")
            else -> try {
                jenisRepo.saveJenis(item)
                // The sync is triggered after the write, before the reload.
                BackgroundSyncManager.triggerMasterSync()
                loadData()
                notify(ToastLevel.Success, "Data berhasil disimpan")
                reset()
                // Runs after reset, with the trimmed item that was saved. In picker mode this
                // hands a newly saved jenis straight back to the caller.
                onResultSelection?.invoke(item)
            } catch (e: Exception) {
                notify(ToastLevel.Danger, "Error Save: ${e.message}")
            }
        }
    }

    // A kode already in the list opens that jenis for editing.
    val checkExisting: () -> Unit = {
        listJenis.value.find { it.kode.equals(jenis.value.kode.trim(), ignoreCase = true) }?.let {
            // The match ignores case and uses the cached list, e.g. "ab" finds "AB". Focus moves
            // to Nama whether or not a match was found.
            jenis.value = it
            isEdit.value = true
        }
        focusNama.requestFocus()
    }

    // Runs once when the screen enters composition: the first load, then focus on the kode field.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Recomputed on every recomposition rather than in an effect. A blank search keeps every row;
    // otherwise the kode or the nama must contain the text, ignoring case.
    val filtered = listJenis.value.filter {
        searchText.value.isBlank() || it.kode.contains(searchText.value, true) || it.nama.orEmpty().contains(searchText.value, true)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The plain screen gets the app bar; the picker gets the smaller header with its own
            // title.
            if (onResultSelection == null) {
                CommonTopAppBar(title = "Data Jenis", subtitle = "Kelola jenis barang", onBack = onBack)
            } else {
                LocalHeaderSection("Pilih Jenis", "Pilih atau tambah jenis barang", onBack)
            }
            CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled in edit mode, so a loaded kode cannot change. Input is upper-cased
                    // as it is typed.
                    CommonCompactOutlinedInput(
                        value = jenis.value.kode,
                        onValueChange = { jenis.value = jenis.value.copy(kode = it.uppercase()) },
                        label = "Kode",
                        enabled = !isEdit.value,
                        modifier = Modifier.weight(1f).focusRequester(focusKode),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { checkExisting() })
                    )
                    // The name is kept as typed here; it is trimmed only at save.
                    CommonCompactOutlinedInput(
                        value = jenis.value.nama.orEmpty(),
                        onValueChange = { jenis.value = jenis.value.copy(nama = it) },
                        label = "Nama",
                        modifier = Modifier.weight(2f).focusRequester(focusNama),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { scope.launch { saveJenis() } })
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs, Alignment.End)
                ) {
                    // Clears the form and leaves edit mode. It does not touch the search.
                    CommonCompactOutlinedButton(text = "Baru", onClick = { reset() })
                    if (isEdit.value) {
                        // Shown only in edit mode. It opens the confirmation dialog rather than
                        // deleting.
                        CommonCompactOutlinedButton(text = "Hapus", onClick = { showDelete.value = true }, color = MaterialTheme.colorScheme.error)
                    }
                    CommonCompactButton(text = "Simpan", onClick = { scope.launch { saveJenis() } })
                }
                // Writing searchText triggers the recomposition that recomputes the filtered list.
                CommonCompactOutlinedInput(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    label = "Cari",
                    placeholder = "Kode atau nama...",
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth()
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = CommonUiDimens.spacingXs))
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Kode is the lazy list key, so each kode in the list must be distinct. A
                    // click returns the row in picker mode and loads it for editing otherwise.
                    items(filtered, key = { it.kode }) { item ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    if (onResultSelection != null) onResultSelection(item)
                                    else {
                                        jenis.value = item
                                        isEdit.value = true
                                    }
                                }
                                .padding(vertical = 8.dp, horizontal = 4.dp)
                        ) {
                            Text(item.kode, modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
                            Text(item.nama.orEmpty(), modifier = Modifier.weight(1f))
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                    // With no rows, this single placeholder item is shown instead.
                    if (filtered.isEmpty()) {
                        item { Text("Data tidak ditemukan", color = Color.Gray, modifier = Modifier.padding(12.dp)) }
                    }
                }
            }
        }
        // Overlaid on the bottom of the Box, above the form and list. toastLevel picks the look of
        // each message.
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter)) {
            CustomToastSnackbar(it, toastLevel.value)
        }
    }

    // Placed outside the Box, so it opens as a dialog over the whole screen.
    if (showDelete.value) {
        CommonDialog(
            title = "Hapus Jenis",
            message = "Hapus jenis ${jenis.value.kode}?",
            onConfirm = {
                showDelete.value = false
                scope.launch {
                    // The dialog is closed before this coroutine starts. The kode is read from the
                    // form when the delete runs, and on failure the form is left as it was.
                    try {
                        jenisRepo.deleteJenis(jenis.value.kode)
                        loadData()
                        notify(ToastLevel.Success, "Jenis dihapus")
                        // Reset comes after the reload and the message, mirroring saveJenis.
                        reset()
                    } catch (e: Exception) {
                        notify(ToastLevel.Danger, "Error Delete: ${e.message}")
                    }
                }
            },
            onDismiss = { showDelete.value = false },
            onCancel = { showDelete.value = false },
            cancelText = null
        )
    }
}
