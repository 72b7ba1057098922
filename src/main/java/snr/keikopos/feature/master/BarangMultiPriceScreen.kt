/*
 * Composable screen that edits the extra unit prices of one item. A form at the top holds the unit
 * name, quantity, location, two linked prices and a barcode, and the item's saved unit prices are
 * listed below it. The form lives in remembered state: item holds the model, qtyText, hargaText
 * and gabText hold the typed numbers, and show() keeps them in step whenever a model is loaded.
 * Typing a quantity or either price passes through multiPriceWithQty, multiPriceWithHarga or
 * multiPriceWithHargaGab, and the other price's text is refreshed from the result. Saving
 * validates, writes, uploads item changes, triggers a master sync, reloads the list and resets the
 * form.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.services.BackgroundSyncManager
import java.util.UUID

/**
 * Label shown for a null location. The dropdown maps it to lokasi = null and back, so the label
 * itself is never stored.
 */
private const val SEMUA_LOKASI = "Semua Lokasi"

/**
 * Prices of item [barangKode] in other units (e.g. a box of 12): unit name, quantity in base
 * units, price per base unit and for the whole unit, optionally for one location and with its own
 * barcode. [hargaJualDasar], the item's own selling price, is the starting price of a new unit.
 */
@Composable
fun BarangMultiPriceScreen(
    barangKode: String,
    hargaJualDasar: Double,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val repositorySwitcher = LocalRepositorySwitcher.current
    val multiPriceRepo = repositorySwitcher.barangMultiPriceRepository
    val barangRepo = repositorySwitcher.barangRepository
    val lokasiRepo = repositorySwitcher.lokasiRepository
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val items = remember { mutableStateOf<List<BarangMultiPriceModel>>(emptyList()) }
    val lokasiOptions = remember { mutableStateOf(listOf(SEMUA_LOKASI)) }
    // The starting model is one base unit with harga and hargaGab both equal to hargaJualDasar.
    // The three text fields below are initialised to the same numbers.
    val item = remember { mutableStateOf(BarangMultiPriceModel(kodeBarang = barangKode, qty = 1.0, harga = hargaJualDasar, hargaGab = hargaJualDasar)) }
    val qtyText = remember { mutableStateOf("1") }
    val hargaText = remember { mutableStateOf(formatInputNumber(hargaJualDasar)) }
    val gabText = remember { mutableStateOf(formatInputNumber(hargaJualDasar)) }
    val focusSatuan = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val focusGab = remember { FocusRequester() }
    val focusBarcode = remember { FocusRequester() }

    // Loads a model into the form and rewrites the three number texts from it, so the texts never
    // lag behind the model. A null quantity shows as 1 and a null price shows as 0.
    fun show(next: BarangMultiPriceModel) {
        item.value = next
        qtyText.value = formatInputNumber(next.qty ?: 1.0)
        hargaText.value = formatInputNumber(next.harga ?: 0.0)
        gabText.value = formatInputNumber(next.hargaGab ?: 0.0)
    }

    // Returns the form to a fresh unit at the base price. Focus moves to Satuan only when a
    // hardware keyboard is present.
    fun reset() {
        show(BarangMultiPriceModel(kodeBarang = barangKode, qty = 1.0, harga = hargaJualDasar, hargaGab = hargaJualDasar))
        if (AppState.isHardwareKeyboardAvailable()) focusSatuan.requestFocus()
    }

    val notify = snackbarNotifier(scope, snackbarHostState, toastLevel)

    // Remembered per repository and item code, so the same lambda is kept across recompositions. A
    // load error is only printed, and the list keeps its previous rows.
    val loadData: suspend () -> Unit = remember(multiPriceRepo, barangKode) {
        suspend {
            try {
                items.value = multiPriceRepo.getBarangMultiPriceByKodeBarang(barangKode)
            } catch (e: Exception) {
                println("Error loading multi price: ${e.message}")
            }
        }
    }

    // Not remembered, so it is rebuilt on each recomposition and reads item.value when invoked. A
    // blank id gets a random UUID, so a new unit gets its own id while a unit picked from the list
    // keeps its id. satuan is trimmed and upper-cased, and kodeBarang is forced to this screen's
    // item.
    val saveMultiPrice: suspend () -> Unit = {
        val toSave = item.value.copy(
            id = item.value.id.ifBlank { UUID.randomUUID().toString() },
            kodeBarang = barangKode,
            satuan = item.value.satuan?.trim()?.uppercase()
        )
        when {
            // Checked in order: a missing unit first, then a quantity that is null, zero or
            // negative. For example, qty 0 gives the quantity warning and nothing is written.
            toSave.satuan.isNullOrBlank() -> notify(ToastLevel.Warning, "Satuan tidak boleh kosong")
            (toSave.qty ?: 0.0) <= 0.0 -> notify(ToastLevel.Warning, "Qty harus lebih dari 0")
            else -> try {
                // The record is written before the upload and sync, and the list reloads before
                // the form resets. If any step throws, the rest are skipped, the error is shown,
                // and the form keeps what was typed.
                multiPriceRepo.saveMultiPrice(toSave)
                uploadBarangChanges(barangRepo)
                BackgroundSyncManager.triggerMasterSync()
                loadData()
                notify(ToastLevel.Success, "Data berhasil disimpan")
                reset()
            } catch (e: Exception) {
                notify(ToastLevel.Danger, "Error Save: ${e.message}")
            }
        }
    }

    // The record is deleted and the list reloaded. If the deleted unit is the one in the form, the
    // form is reset so it no longer holds a removed record. Errors are shown as a danger toast.
    val deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit = { toDelete ->
        try {
            multiPriceRepo.deleteMultiPrice(toDelete.id)
            loadData()
            if (item.value.id == toDelete.id) reset()
            notify(ToastLevel.Success, "Harga ${toDelete.satuan.orEmpty()} dihapus")
        } catch (e: Exception) {
            notify(ToastLevel.Danger, "Error Delete: ${e.message}")
        }
    }

    // Runs again whenever barangKode changes. The location choices are Semua Lokasi followed by
    // every location code. If loading the locations fails, only Semua Lokasi remains.
    LaunchedEffect(barangKode) {
        loadData()
        lokasiOptions.value = listOf(SEMUA_LOKASI) + try {
            lokasiRepo.getLokasiList().map { it.kode }
        } catch (e: Exception) {
            emptyList()
        }
        if (AppState.isHardwareKeyboardAvailable()) focusSatuan.requestFocus()
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LocalHeaderSection("Harga Multi", "$barangKode · harga dasar ${formatCurrency(hargaJualDasar)}", onBack)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                CommonCompactOutlinedInput(
                    value = item.value.satuan.orEmpty(),
                    onValueChange = { item.value = item.value.copy(satuan = it.uppercase()) },
                    label = "Satuan",
                    modifier = Modifier.weight(1f).focusRequester(focusSatuan),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusQty.requestFocus() })
                )
                // Only digits and commas are kept. The model is recomputed from the parsed
                // quantity and the combined price text is refreshed from its hargaGab, while the
                // per-unit price text stays as typed.
                CommonCompactOutlinedInput(
                    value = qtyText.value,
                    onValueChange = { v ->
                        qtyText.value = v.filter { it.isDigit() || it == ',' }
                        item.value = multiPriceWithQty(item.value, qtyText.value.toDoubleLocale())
                        gabText.value = formatInputNumber(item.value.hargaGab ?: 0.0)
                    },
                    label = "Isi (Qty)",
                    modifier = Modifier.weight(1f).focusRequester(focusQty),
                    textAlign = TextAlign.End,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusHarga.requestFocus() })
                )
                // A null or blank stored location shows as Semua Lokasi, and choosing Semua Lokasi
                // stores null.
                CommonExposedDropdown(
                    selectedValue = item.value.lokasi?.ifBlank { null } ?: SEMUA_LOKASI,
                    label = "Lokasi",
                    options = lokasiOptions.value,
                    onValueChange = { item.value = item.value.copy(lokasi = if (it == SEMUA_LOKASI) null else it) },
                    modifier = Modifier.weight(1.2f)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typing the per-base-unit price rewrites only the combined price text. The field
                // being typed in is never reformatted, and the thousand grouping is applied only
                // on display.
                CommonCompactOutlinedInput(
                    value = hargaText.value,
                    onValueChange = { v ->
                        hargaText.value = v.filter { it.isDigit() || it == ',' }
                        item.value = multiPriceWithHarga(item.value, hargaText.value.toDoubleLocale())
                        gabText.value = formatInputNumber(item.value.hargaGab ?: 0.0)
                    },
                    label = "Harga / satuan dasar",
                    modifier = Modifier.weight(1f).focusRequester(focusHarga),
                    textAlign = TextAlign.End,
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveMultiPriceOnHargaDone(saveMultiPrice) } })
                )
                // Mirror of the price field: the typed combined price goes through
                // multiPriceWithHargaGab, and the per-base-unit price text is refreshed from the
                // resulting harga.
                CommonCompactOutlinedInput(
                    value = gabText.value,
                    onValueChange = { v ->
                        gabText.value = v.filter { it.isDigit() || it == ',' }
                        item.value = multiPriceWithHargaGab(item.value, gabText.value.toDoubleLocale())
                        hargaText.value = formatInputNumber(item.value.harga ?: 0.0)
                    },
                    label = "Harga Gabungan",
                    modifier = Modifier.weight(1f).focusRequester(focusGab),
                    textAlign = TextAlign.End,
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveMultiPriceOnHargaGabunganDone(saveMultiPrice) } })
                )
                // Trimmed on every keystroke, so spaces never stay at either end of a barcode.
                CommonCompactOutlinedInput(
                    value = item.value.barcode.orEmpty(),
                    onValueChange = { item.value = item.value.copy(barcode = it.trim()) },
                    label = "Barcode",
                    modifier = Modifier.weight(1.2f).focusRequester(focusBarcode),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveMultiPriceOnBarcodeDone(saveMultiPrice) } })
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End)) {
                // Discards the form without saving anything.
                CommonCompactOutlinedButton(text = "Baru", onClick = { reset() })
                // Done on either price field, Done on the barcode, and this button all run
                // saveMultiPrice through their own helper, each in a new coroutine of the screen's
                // scope.
                CommonCompactButton(text = "Simpan", onClick = { scope.launch { saveMultiPriceOnSimpanClick(saveMultiPrice) } })
            }
            HorizontalDivider()
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                // The header weights (1, 0.7, 1, 1, 0.8) match the cells of each row below. The
                // empty padded text leaves room above the delete buttons.
                listOf("Satuan" to 1f, "Isi" to 0.7f, "Harga" to 1f, "Gabungan" to 1f, "Lokasi" to 0.8f).forEach { (title, w) ->
                    Text(title, modifier = Modifier.weight(w), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
                Text("", modifier = Modifier.padding(end = 40.dp))
            }
            // Read once per composition, so the count, the keys and the rows all index the same
            // list.
            val list = items.value
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                items(
                    count = list.size,
                    key = BarangMultiPriceItemKey({ it.id }, list),
                    contentType = BarangMultiPriceItemContentType(BarangMultiPriceNullKey, list)
                ) { index ->
                    val mp = list[index]
                    // Tapping a row loads it through show, so the next save writes under that
                    // row's id.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { show(mp) }.padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(mp.satuan.orEmpty(), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // The quantity is shown with formatCurrency, the same as the prices.
                        Text(formatCurrency(mp.qty ?: 0.0), modifier = Modifier.weight(0.7f))
                        Text(formatCurrency(mp.harga ?: 0.0), modifier = Modifier.weight(1f))
                        Text(formatCurrency(mp.hargaGab ?: 0.0), modifier = Modifier.weight(1f))
                        Text(mp.lokasi?.ifBlank { null } ?: "-", modifier = Modifier.weight(0.8f))
                        CommonIconButton(
                            icon = Icons.Default.Delete,
                            onClick = deleteMultiPriceAction(scope, deleteMultiPrice, mp),
                            contentDescription = "Hapus",
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                }
                // The empty message is an extra item that is added only when there are no rows.
                if (list.isEmpty()) {
                    item { Text("Belum ada harga multi", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        // Overlays the bottom of the screen. The toastLevel set with each message picks the
        // snackbar's style.
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter)) {
            CustomToastSnackbar(it, toastLevel.value)
        }
    }
}
