/*
 * Composable product master screen: a searchable product list plus an edit form. On a wide screen
 * the two sit side by side; otherwise the list opens in a bottom sheet. All data lives in
 * remembered state. The loaded list is turned into the shown list by groupAndSortBarang. Picking a
 * product fetches it, and fillForm copies it into the model and the typed texts. Saving rebuilds a
 * product with formBarang and formStocks, checks the limit for new products, then saves, uploads,
 * reloads and resets. Dialogs for unit prices, calculators, labels, delete and scanning open from
 * flags that the form sets.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangSearchSheet
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.shared.CariBarangItemContent
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.util.BackHandler

/**
 * Products (barang): list with stock per location, and the form to add, edit and delete one with
 * its category, unit, prices, minimum stock and stock per location; from it the unit prices
 * (Harga Multi), the price and PPN calculators and the barcode labels of the ticked products.
 * [onResult] gets each saved product. Keys: F2 automatic code, F5 the list, F10 save.
 */
@Composable
fun BarangScreen(
    onBack: () -> Unit,
    onResult: ((v_BarangModel) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // Held as Compose state, so a change of width recomposes the screen and moves the list between
    // the side pane and the search sheet.
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val barangRepo = repositorySwitcher.barangRepository
    val lokasiRepo = repositorySwitcher.lokasiRepository
    val jenisRepo = repositorySwitcher.jenisRepository
    BackHandler { onBack() }

    // The list as loaded. filteredBarang is derived from it and from the search text by
    // groupAndSortBarang, and it is the only list the pane shows.
    val listBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val filteredBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val searchBarangText = remember { mutableStateOf("") }
    // Stock rows per product code. It is filled together with listBarang by loadBarangList, passed
    // to the row content, and used by fillForm to prefill the stock fields.
    val stockMap = remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }
    val jenisList = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    val lokasiList = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    // Position of the form's product within filteredBarang. It is -1 for a new product or one the
    // filter hides, and it is handed to the row content.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    // Codes of the ticked products. Being a set, ticking the same product twice keeps a single
    // entry.
    val labelSelection = remember { mutableStateOf<Set<String>>(emptySet()) }

    // The form: the product, its number fields as typed, and its stock per location as typed.
    val barang = remember { mutableStateOf(BarangModel()) }
    val hppText = remember { mutableStateOf("") }
    val hargaText = remember { mutableStateOf("") }
    val grosirText = remember { mutableStateOf("") }
    val specialText = remember { mutableStateOf("") }
    val stokMinText = remember { mutableStateOf("") }
    // Typed stock per location code. A location with no entry in the map shows an empty field and
    // is left out of formStocks.
    val stokText = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val isEdit = remember { mutableStateOf(false) }
    // Makes saveBarang ignore calls while a save is already running.
    val isProcessing = remember { mutableStateOf(false) }

    val showSearch = remember { mutableStateOf(false) }
    val showAddJenis = remember { mutableStateOf(false) }
    val showMultiPrice = remember { mutableStateOf(false) }
    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }
    val showLabel = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    // A non-null value opens the upgrade dialog with this text, and clearing it closes the dialog.
    val upgradeMessage = remember { mutableStateOf<String?>(null) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusSatuan = remember { FocusRequester() }
    val focusHpp = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val focusGrosir = remember { FocusRequester() }
    val focusSpecial = remember { FocusRequester() }
    val focusStokMin = remember { FocusRequester() }

    val notify = snackbarNotifier(scope, snackbarHostState, toastLevel)

    // Copies a product into the model and every text, with null numbers becoming empty fields.
    // Stock texts come from stockMap, so they show the stock of the last list load. isEdit follows
    // from a non-empty code, so BarangModel() yields a new form with index -1.
    fun fillForm(b: BarangModel) {
        barang.value = b
        hppText.value = b.hpp?.let(::formatInputNumber).orEmpty()
        hargaText.value = b.harga?.let(::formatInputNumber).orEmpty()
        grosirText.value = b.hargaGrosir?.let(::formatInputNumber).orEmpty()
        specialText.value = b.hargaSpecial?.let(::formatInputNumber).orEmpty()
        stokMinText.value = b.stokMin?.let(::formatInputNumber).orEmpty()
        stokText.value = stockMap.value[b.kode].orEmpty().associate { it.lokasi to formatInputNumber(it.stok) }
        isEdit.value = b.kode.isNotEmpty()
        selectedIndex.intValue = filteredBarang.value.indexOfFirst { it.kode == b.kode }
    }

    // Clears the form. Focus goes to the code field only when a hardware keyboard is present.
    fun resetForm() {
        fillForm(BarangModel())
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // The form as a product: trimmed texts and the typed numbers (an empty optional one stays empty).
    fun formBarang(): BarangModel = barang.value.copy(
        kode = barang.value.kode.trim(),
        nama = barang.value.nama?.trim(),
        satuan = barang.value.satuan?.trim()?.uppercase(),
        hpp = hppText.value.toDoubleLocale(),
        harga = hargaText.value.toDoubleLocale(),
        hargaGrosir = grosirText.value.takeIf { it.isNotBlank() }?.toDoubleLocale(),
        hargaSpecial = specialText.value.takeIf { it.isNotBlank() }?.toDoubleLocale(),
        stokMin = stokMinText.value.takeIf { it.isNotBlank() }?.toDoubleLocale()
    )

    // Stock only for the locations whose field holds a number.
    fun formStocks(): List<StockPerLokasi> = lokasiList.value.mapNotNull { l ->
        stokText.value[l.kode]?.takeIf { it.isNotBlank() }?.let { StockPerLokasi(l.kode, it.toDoubleLocale()) }
    }

    // Remembered per repository, so the same lambda survives recomposition. loadBarangList fills
    // both listBarang and stockMap.
    val loadBarang: suspend () -> Unit = remember(barangRepo) { suspend { loadBarangList(barangRepo, listBarang, stockMap) } }

    // Both loads share one try, so when jenis fails the locations are not loaded either; the error
    // is only printed.
    val loadMasters: suspend () -> Unit = remember(jenisRepo, lokasiRepo) {
        suspend {
            try {
                jenisList.value = jenisRepo.getJenisList()
                lokasiList.value = lokasiRepo.getLokasiList()
            } catch (e: Exception) {
                println("Error loading masters: ${e.message}")
            }
        }
    }

    // Puts the code from getNextBarangCode into the form. A failure is printed and leaves the
    // typed code as it was.
    val getNum: suspend () -> Unit = {
        try {
            barang.value = barang.value.copy(kode = getNextBarangCode(barangRepo))
        } catch (e: Exception) {
            println("Error getting auto code: ${e.message}")
        }
    }

    // A code typed for a new product that an existing one has opens that product for editing.
    val checkBarang: suspend () -> Unit = {
        val kode = barang.value.kode.trim()
        if (!isEdit.value && kode.isNotEmpty()) {
            // Runs only for a new form with a code. If the repository has a product with that
            // code, the form switches to editing it, texts and stock included.
            barangRepo.getBarangByKode(kode)?.let { fillForm(it) }
        }
    }

    // The full product is fetched by code because the list rows are v_BarangModel. A code no
    // longer found leaves the form unchanged, but the sheet still closes.
    val onSelectBarang: (v_BarangModel) -> Unit = { item ->
        scope.launch {
            barangRepo.getBarangByKode(item.kode)?.let { fillForm(it) }
            showSearch.value = false
            focusNamaAfterDelay(focusNama)
        }
    }

    // A call made while a save runs does nothing. The try and finally around the body guarantee
    // the flag is cleared again.
    val saveBarang: suspend () -> Unit = {
        if (!isProcessing.value) {
            isProcessing.value = true
            try {
                val finalBarang = formBarang()
                // Only new products are checked against barangLimitMessage. A non-null answer
                // opens the upgrade dialog and nothing is written.
                val limit = if (isEdit.value) null else barangLimitMessage(barangRepo, sessionManager.muType)
                // saveBarangData runs only when there is no limit message. It returns an error
                // text shown as a warning, or null when the product was saved.
                val error = if (limit != null) null else saveBarangData(barangRepo, finalBarang, formStocks(), isEdit.value)
                if (limit != null) {
                    upgradeMessage.value = limit
                } else if (error != null) {
                    notify(ToastLevel.Warning, error)
                } else {
                    // On success, changes are uploaded and the saved snackbar runs in its own
                    // coroutine, so this save does not wait for it to close. The list then
                    // reloads, the result is handed on, and the form clears last.
                    uploadBarangChanges(barangRepo)
                    toastLevel.value = ToastLevel.Success
                    scope.launch { showBarangSavedSnackbar(snackbarHostState) }
                    loadAndSendBarangResult(loadBarang, onResult, barangRepo, finalBarang)
                    resetForm()
                }
            } catch (e: Exception) {
                // The level is set before the snackbar is launched, so CustomToastSnackbar draws
                // it in the error style.
                toastLevel.value = ToastLevel.Danger
                scope.launch { showBarangSaveErrorSnackbar(snackbarHostState, e) }
            } finally {
                // Cleared on every path, so Simpan works again after a failure.
                isProcessing.value = false
            }
        }
    }

    // Only a product being edited can be deleted. Its code is also removed from the label ticks,
    // and the form resets only after the list has reloaded.
    val deleteBarang: suspend () -> Unit = {
        if (isEdit.value) {
            try {
                barangRepo.deleteBarang(barang.value.kode)
                uploadBarangChanges(barangRepo)
                BackgroundSyncManager.triggerMasterSync()
                labelSelection.value -= barang.value.kode
                loadBarang()
                notify(ToastLevel.Success, "Barang dihapus")
                resetForm()
            } catch (e: Exception) {
                notify(ToastLevel.Danger, "Error Delete: ${e.message}")
            }
        }
    }

    // Labels of the ticked products, else of the product in the form.
    fun labelProducts(): List<v_BarangModel> {
        // Ticks are matched against listBarang rather than the filtered list, so ticked products
        // hidden by a search still print.
        val ticked = listBarang.value.filter { it.kode in labelSelection.value }
        if (ticked.isNotEmpty()) return ticked
        // Without ticks, the result is the edited product if the list has it, and otherwise empty.
        // For example, an unsaved new product gives zero labels, and the Label button warns.
        return listBarang.value.filter { isEdit.value && it.kode == barang.value.kode }
    }

    // Runs once: masters load before products, and then the code field gets focus when a hardware
    // keyboard is present.
    LaunchedEffect(Unit) {
        loadMasters()
        loadBarang()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Reruns whenever the loaded list or the search text changes; a new key cancels a run that is
    // still going.
    LaunchedEffect(listBarang.value, searchBarangText.value) {
        groupAndSortBarang(listBarang, searchBarangText, filteredBarang)
    }

    // The same pane is used beside the form and inside the search sheet, so both share the search
    // text, the selection and the ticks.
    val listPane: @Composable (Modifier) -> Unit = { modifier ->
        BarangListPane(
            modifier = modifier,
            filteredBarang = filteredBarang.value,
            searchBarangText = searchBarangText,
            stockMap = stockMap,
            selectedIndex = selectedIndex,
            currentLokasi = sessionManager.lokasi,
            labelSelection = labelSelection,
            onSelectBarang = onSelectBarang
        )
    }

    // onPreviewKeyEvent sees keys before the focused field, so F2, F5 and F10 work from any field.
    // Only key-down events are handled, and other keys pass through to the field.
    Box(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent {
            if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (it.key) {
                // F2 fills an automatic code only for a new product, but the key is consumed
                // either way.
                Key.F2 -> { if (!isEdit.value) scope.launch { focusAfterAutoCode(getNum, focusNama) }; true }
                Key.F5 -> { showSearch.value = true; true }
                Key.F10 -> { scope.launch { runSaveBarangOnF10(saveBarang) }; true }
                else -> false
            }
        }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Data Barang", subtitle = "Kelola barang, harga dan stok", onBack = onBack) {
                // The search button shows only when the list is not already beside the form.
                if (!isWideScreen.value) {
                    CommonIconButton(icon = Icons.Default.Search, onClick = { showSearch.value = true }, contentDescription = "Cari Barang")
                }
            }
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                if (isWideScreen.value) {
                    CommonSurfaceCard(modifier = Modifier.weight(1f).fillMaxHeight()) { listPane(Modifier.fillMaxSize()) }
                }
                CommonSurfaceCard(modifier = Modifier.weight(1.2f).fillMaxHeight()) {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                    ) {
                        Text(if (isEdit.value) "Edit Barang" else "Barang Baru", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs), verticalAlignment = Alignment.CenterVertically) {
                            // Disabled while editing, so an existing product's code cannot change.
                            // Spaces are trimmed on every keystroke.
                            CommonCompactOutlinedInput(
                                value = barang.value.kode,
                                onValueChange = { barang.value = barang.value.copy(kode = it.trim()) },
                                label = "Kode / Barcode",
                                enabled = !isEdit.value,
                                modifier = Modifier.weight(1f).focusRequester(focusKode),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = {
                                    scope.launch { focusAfterBarangCheck(getNum, checkBarang, focusNama, barang) }
                                }),
                                trailingIcon = {
                                    Row {
                                        // Same as F2: a code is filled only for a new product.
                                        CommonIconButton(icon = Icons.Default.AutoMode, contentDescription = "Kode otomatis", onClick = {
                                            if (!isEdit.value) scope.launch { focusAfterGetNum(getNum, focusNama) }
                                        })
                                        CommonIconButton(icon = Icons.Default.QrCodeScanner, contentDescription = "Scan", onClick = { showScanner.value = true })
                                    }
                                }
                            )
                            CommonCompactOutlinedInput(
                                value = barang.value.nama.orEmpty(),
                                onValueChange = { barang.value = barang.value.copy(nama = it) },
                                label = "Nama Barang",
                                modifier = Modifier.weight(1.5f).focusRequester(focusNama),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { focusSatuan.requestFocus() })
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs), verticalAlignment = Alignment.CenterVertically) {
                            // Options are labelled "kode - nama" and mapped back to their jenis. A
                            // kodeJenis with no matching option shows as the raw code.
                            val jenisOptions = jenisList.value.associateBy { "${it.kode} - ${it.nama.orEmpty()}" }
                            CommonExposedDropdown(
                                selectedValue = jenisOptions.entries.firstOrNull { it.value.kode == barang.value.kodeJenis }?.key
                                    ?: barang.value.kodeJenis.orEmpty(),
                                label = "Jenis",
                                options = jenisOptions.keys.toList(),
                                onValueChange = { barang.value = barang.value.copy(kodeJenis = jenisOptions[it]?.kode) },
                                modifier = Modifier.weight(1f)
                            )
                            CommonIconButton(icon = Icons.Default.Add, contentDescription = "Tambah Jenis", onClick = { showAddJenis.value = true })
                            // Upper-cased on each keystroke; formBarang also trims it when saving.
                            CommonCompactOutlinedInput(
                                value = barang.value.satuan.orEmpty(),
                                onValueChange = { barang.value = barang.value.copy(satuan = it.uppercase()) },
                                label = "Satuan",
                                modifier = Modifier.weight(0.8f).focusRequester(focusSatuan),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { focusHpp.requestFocus() })
                            )
                        }
                        // Enter moves through HPP, Harga Jual, Harga Grosir, Harga Special and
                        // Stok Min in turn; Enter on Stok Min saves the product.
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            NumberField(hppText, "HPP", focusHpp, Modifier.weight(1f)) { focusHarga.requestFocus() }
                            NumberField(hargaText, "Harga Jual", focusHarga, Modifier.weight(1f)) { focusGrosir.requestFocus() }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            NumberField(grosirText, "Harga Grosir", focusGrosir, Modifier.weight(1f)) { focusSpecial.requestFocus() }
                            NumberField(specialText, "Harga Special", focusSpecial, Modifier.weight(1f)) { focusStokMin.requestFocus() }
                            NumberField(stokMinText, "Stok Min", focusStokMin, Modifier.weight(0.8f), done = true) {
                                scope.launch { runSaveBarangOnStokMinDone(saveBarang) }
                            }
                        }
                        // The stock fields appear only after at least one location has loaded.
                        if (lokasiList.value.isNotEmpty()) {
                            Text("Stok per Lokasi", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                            // Three fields per row, with spacers filling a short last row so each
                            // field keeps a third of the width. For example, four locations give a
                            // row of 3 and a row of 1 plus 2 spacers.
                            lokasiList.value.chunked(3).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                                    row.forEach { l ->
                                        val state = remember(l.kode) { mutableStateOf("") }
                                        // The field's own text is overwritten from stokText on
                                        // every recomposition, and typing reaches stokText through
                                        // onChange. That makes stokText the source these fields
                                        // show and the one formStocks reads.
                                        state.value = stokText.value[l.kode].orEmpty()
                                        // Enter in any stock field saves the product.
                                        NumberField(
                                            state, "Stok ${l.nama ?: l.kode}", remember(l.kode) { FocusRequester() }, Modifier.weight(1f),
                                            done = true, onChange = { v -> stokText.value += (l.kode to v) }
                                        ) { scope.launch { runSaveBarangOnStokLokasiDone(saveBarang) } }
                                    }
                                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                        HorizontalDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs, Alignment.End),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Unit prices belong to a code, so they cannot be opened while the
                            // code is empty.
                            CommonCompactOutlinedButton(text = "Harga Multi", onClick = {
                                if (barang.value.kode.isBlank()) notify(ToastLevel.Warning, "Kode tidak boleh kosong") else showMultiPrice.value = true
                            })
                            CommonCompactOutlinedButton(text = "Kalk. Harga", onClick = { showCalcHarga.value = true })
                            CommonCompactOutlinedButton(text = "Kalk. PPN", onClick = { showCalcPPN.value = true })
                            // The count is the number of labels that would print: the ticked
                            // products, or else the edited one.
                            CommonCompactOutlinedButton(text = "Label (${labelProducts().size})", onClick = {
                                if (labelProducts().isEmpty()) notify(ToastLevel.Warning, "Pilih barang untuk label") else showLabel.value = true
                            })
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs, Alignment.End)
                        ) {
                            CommonCompactOutlinedButton(text = "Baru", onClick = { resetForm() })
                            if (isEdit.value) {
                                CommonCompactOutlinedButton(text = "Hapus", onClick = { showDelete.value = true }, color = MaterialTheme.colorScheme.error)
                            }
                            CommonCompactButton(text = "Simpan", isLoading = isProcessing.value, onClick = { scope.launch { runSaveBarangOnSimpanClick(saveBarang) } })
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter)) {
            CustomToastSnackbar(it, toastLevel.value)
        }
    }

    // One sheet state is shared by the search sheet and by every dialog that takes sheetState.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    BarangSearchSheet(visible = showSearch.value, onDismiss = { showSearch.value = false }, sheetState = sheetState) {
        listPane(Modifier.fillMaxWidth().height(520.dp))
    }
    BarangAddJenisModal(visible = showAddJenis.value, onClose = { showAddJenis.value = false }, onResult = { newJenis ->
        scope.launch { applyNewJenis(loadMasters, newJenis, { showAddJenis.value = false }, barang) }
    })
    // The base price passed in is the selling price as currently typed, not the saved one.
    BarangMultiPriceDialog(
        visible = showMultiPrice.value,
        isWideScreen = isWideScreen.value,
        sheetState = sheetState,
        barangKode = barang.value.kode,
        hargaJualDasar = hargaText.value.toDoubleLocale(),
        onClose = {
            showMultiPrice.value = false
            // The unit prices were saved by that screen; the form takes them as they are now.
            scope.launch { barang.value = barang.value.copy(multiPrices = barangRepo.getMultiPriceByBarang(barang.value.kode)) }
        }
    )
    // Both calculators write only the selling price text, and the second value they return is
    // ignored.
    BarangCalcHargaDialog(
        visible = showCalcHarga.value, isWideScreen = isWideScreen.value, sheetState = sheetState,
        onClose = { showCalcHarga.value = false },
        onConfirm = { harga, _ ->
            hargaText.value = formatInputNumber(harga)
            showCalcHarga.value = false
        }
    )
    BarangCalcPPNDialog(
        visible = showCalcPPN.value, isWideScreen = isWideScreen.value, sheetState = sheetState,
        onClose = { showCalcPPN.value = false },
        onConfirm = { harga, _ ->
            hargaText.value = formatInputNumber(harga)
            showCalcPPN.value = false
        }
    )
    // Upgrading only closes the dialog and shows a snackbar.
    BarangUpgradeDialog(
        visible = upgradeMessage.value != null,
        isWideScreen = isWideScreen.value,
        sheetState = sheetState,
        message = upgradeMessage.value.orEmpty(),
        onUpgrade = {
            upgradeMessage.value = null
            scope.launch { showUpgradeSnackbar(snackbarHostState) }
        },
        onClose = { upgradeMessage.value = null }
    )
    // Computed at composition. The print callback captures this list, and the preview uses the
    // same products with prices shown.
    val products = labelProducts()
    BarcodeLabelPrintDialog(
        isOpen = showLabel.value,
        onDismiss = { showLabel.value = false },
        onPrint = { showPrice, labelSize ->
            scope.launch {
                try {
                    // The printer configuration is checked before printing, and printing runs on
                    // the IO dispatcher so it stays off the main thread.
                    val printer = BarcodeLabelPrinter()
                    if (!printer.isPrinterConfigured()) {
                        notify(ToastLevel.Warning, "Printer barcode belum diatur")
                    } else {
                        withContext(Dispatchers.IO) {
                            printer.printLabels(labelItemsOf(products, showPrice), labelSize = labelSize)
                        }
                        toastLevel.value = ToastLevel.Success
                        showLabelSnackbar(snackbarHostState)
                    }
                } catch (e: Exception) {
                    notify(ToastLevel.Danger, "Gagal mencetak barcode: ${e.message}")
                }
            }
        },
        itemCount = products.size,
        isMobile = !isWideScreen.value,
        previewItems = labelItemsOf(products, showPrice = true)
    )
    // Confirming closes the dialog first, then runs the delete in a coroutine.
    if (showDelete.value) {
        CommonDialog(
            title = "Hapus Barang",
            message = "Hapus barang ${barang.value.kode} - ${barang.value.nama.orEmpty()}?",
            onConfirm = {
                showDelete.value = false
                scope.launch { deleteBarangAction(deleteBarang) }
            },
            onDismiss = { showDelete.value = false },
            onCancel = { showDelete.value = false },
            cancelText = null
        )
    }
    // A scanned code fills the code field only for a new product. It then runs the same check as
    // typing a code, which may open an existing product.
    if (showScanner.value) {
        ScannerDialog(
            onDismiss = { showScanner.value = false },
            onScan = { code ->
                showScanner.value = false
                if (!isEdit.value) {
                    barang.value = barang.value.copy(kode = code.trim())
                    scope.launch { checkBarangAndFocusNama(checkBarang, focusNama) }
                }
            }
        )
    }
}

/** The product list: search, then one row per product with its label tick and stock per location. */
@Composable
private fun BarangListPane(
    modifier: Modifier,
    filteredBarang: List<v_BarangModel>,
    searchBarangText: MutableState<String>,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    selectedIndex: MutableIntState,
    currentLokasi: String,
    labelSelection: MutableState<Set<String>>,
    onSelectBarang: (v_BarangModel) -> Unit
) {
    // Built once per call from the filtered list, and invoked for each row with its item scope and
    // index.
    val rowContent = CariBarangItemContent(filteredBarang, onSelectBarang, selectedIndex, true, stockMap, currentLokasi)
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Daftar Barang (${filteredBarang.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Enter in the search field selects the first product of the filtered list, if there
            // is one.
            CommonCompactOutlinedInput(
                value = searchBarangText.value,
                onValueChange = { searchBarangText.value = it },
                label = "Cari",
                placeholder = "Kode atau nama...",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                modifier = Modifier.width(220.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    filteredBarang.firstOrNull()?.let { SelectBarangAction(onSelectBarang, it)() }
                })
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by kode, which groupAndSortBarang makes unique.
            items(count = filteredBarang.size, key = { filteredBarang[it].kode }) { index ->
                val kode = filteredBarang[index].kode
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking adds the code to the shared set and unticking removes it.
                    Checkbox(
                        checked = kode in labelSelection.value,
                        onCheckedChange = { on -> labelSelection.value = if (on) labelSelection.value + kode else labelSelection.value - kode }
                    )
                    Box(modifier = Modifier.weight(1f)) { rowContent(this@items, index) }
                }
            }
            if (filteredBarang.isEmpty()) {
                item { Text("Data tidak ditemukan", color = Color.Gray, modifier = Modifier.padding(12.dp)) }
            }
        }
    }
}

/** A number field typed the Indonesian way, grouped as it is shown; Enter runs [onEnter]. */
@Composable
private fun NumberField(
    state: MutableState<String>,
    label: String,
    focusRequester: FocusRequester,
    modifier: Modifier,
    done: Boolean = false,
    onChange: (String) -> Unit = {},
    onEnter: () -> Unit
) {
    // Digits, commas and minus signs are kept, and onChange gets the filtered text. Both Next and
    // Done run onEnter; done only chooses which IME key is shown.
    CommonCompactOutlinedInput(
        value = state.value,
        onValueChange = { v ->
            state.value = v.filter { it.isDigit() || it == ',' || it == '-' }
            onChange(state.value)
        },
        label = label,
        modifier = modifier.focusRequester(focusRequester),
        textAlign = TextAlign.End,
        visualTransformation = ThousandSeparatorTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = if (done) ImeAction.Done else ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { onEnter() }, onDone = { onEnter() })
    )
}



// Kelompokkan barang per kode, filter dan urutkan; state diperbarui di thread Main
private suspend fun groupAndSortBarang(
    listBarangState: MutableState<List<v_BarangModel>>,
    searchBarangTextState: MutableState<String>,
    filteredBarangState: MutableState<List<v_BarangModel>>
) {
    // Keeps only the first item of each kode, so duplicate rows with the same kode collapse to
    // one.
    val groupedData = listBarangState.value
        .groupBy { it.kode }
        .map { it.value.first() }

    val sorted = if (searchBarangTextState.value.isBlank()) {
        // A null nama sorts as an empty string, so those items come first.
        groupedData.sortedBy { it.nama?.lowercase() ?: "" }
    } else {
        // Matches kode or nama case-insensitively; a null nama never matches.
        groupedData.filter {
            // For example, the search "sab" keeps kode "SAB2" with no nama and kode "B01" named
            // "Sabun Mandi". SAB2 sorts first because its null nama counts as empty.
            it.kode.contains(searchBarangTextState.value, ignoreCase = true) ||
                    it.nama?.contains(searchBarangTextState.value, ignoreCase = true) == true
        }.sortedBy { it.nama?.lowercase() ?: "" }
    }

    // The state is written on the Main thread; the grouping and sorting above run on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        filteredBarangState.value = sorted
    }
}



/**
 * Runs the check first, then focuses the name field only when a hardware keyboard exists.
 */
private suspend fun checkBarangAndFocusNama(checkBarang: suspend () -> Unit, focusNama: FocusRequester) {
    checkBarang()
    if (AppState.isHardwareKeyboardAvailable())
        focusNama.requestFocus()
}



/**
 * Focus is requested only with a hardware keyboard, after the check completes.
 */
private suspend fun unusedCheckBarangAndFocusNama(checkBarang: suspend () -> Unit, focusNama: FocusRequester) {
    checkBarang()
    if (AppState.isHardwareKeyboardAvailable())
        focusNama.requestFocus()
}


/**
 * Suspends until the supplied delete callback finishes; adds no confirmation or error handling.
 */
private suspend fun deleteBarangAction(deleteBarang: suspend () -> Unit) {
    deleteBarang()
}



/**
 * Used by F2, with getNum passed as getAutoCode.
 */
private suspend fun focusAfterAutoCode(
    getAutoCode: suspend () -> Unit,
    focusNama: FocusRequester
) {
    getAutoCode()
    // Without a hardware keyboard, focus stays put after the auto code is fetched.
    if (AppState.isHardwareKeyboardAvailable()) {
        focusNama.requestFocus()
    }
}



/**
 * Binds one item to the select callback so each row gets a ready no-argument lambda.
 */
private class SelectBarangAction(
    private val onSelectBarang: (v_BarangModel) -> Unit,
    private val item: v_BarangModel
) : () -> Unit {
    override fun invoke() = onSelectBarang(item)
}



/**
 * Suspends until the snackbar is dismissed or times out.
 */
private suspend fun showLabelSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Label barcode dikirim ke printer"
    )
}
