/*
 * Provides the purchase screen's dialogs. Each is drawn in a CommonResponsiveSheet and composed
 * only while its isVisible flag is true. The supplier dialog and the edit-line dialog keep no
 * state: they take their values as parameters and send each change back through a callback, so the
 * caller holds the values and decides what saving does. The add-item dialog keeps its own fields
 * in remembered state, checks the code in the item repository and saves the item there before
 * handing it to onSave. Because each dialog returns early when hidden, its remembered state is
 * dropped and starts fresh the next time it opens.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

/** Picks a supplier with the shared supplier picker. */
@Composable
fun FindSupplierModal(isVisible: Boolean, onDismiss: () -> Unit, onSelect: (SupplierModel) -> Unit) {
    // The early return removes the sheet from composition when hidden, which is why show is always
    // true below.
    if (!isVisible) return
    CommonResponsiveSheet(show = true, onDismiss = onDismiss, widthFraction = 0.5f) {
        CariSupplier(onDismiss = onDismiss, onSelected = onSelect)
    }
}

/** Edits one cart line: quantity, unit, cost per unit, discount and location. Enter moves on. */
@Composable
fun EditPembelianItemModal(
    isVisible: Boolean,
    item: BeliDetailModel?,
    qtyInput: String,
    hppInput: String,
    discInput: String,
    satuanInput: String,
    lokasiInput: String,
    satuanOptions: List<String>,
    lokasiOptions: List<String>,
    onQtyChange: (String) -> Unit,
    onHPPChange: (String) -> Unit,
    onDiscChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog also stays hidden while there is no item, so the code below reads item without
    // null checks.
    if (!isVisible || item == null) return
    val qtyFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val hppFocus = remember { FocusRequester() }
    val discFocus = remember { FocusRequester() }
    val lokasiFocus = remember { FocusRequester() }
    // Focus starts on the quantity field when the dialog opens. Each field's Enter then moves
    // focus to the next one: quantity, unit, cost, discount, location.
    LaunchedEffect(Unit) { qtyFocus.requestFocus() }
    CommonResponsiveSheet(show = true, onDismiss = onDismiss, widthFraction = 0.4f) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Edit Item", style = MaterialTheme.typography.titleLarge)
            Text("${item.kodeBarang.orEmpty()} · ${item.namaBarang.orEmpty()}", style = MaterialTheme.typography.bodyMedium)
            // The key handler is remembered, so the same instance serves every recomposition.
            CommonCompactOutlinedInput(
                value = qtyInput,
                onValueChange = onQtyChange,
                label = "Qty",
                modifier = Modifier.fillMaxWidth().focusRequester(qtyFocus).onPreviewKeyEvent(remember { PembelianEditSatuanEnterFocus(satuanFocus) }),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                textAlign = TextAlign.End
            )
            // distinct drops repeated unit names, so each unit appears once in the dropdown.
            CommonExposedDropdown(
                selectedValue = satuanInput,
                label = "Satuan",
                options = satuanOptions.distinct(),
                onValueChange = onSatuanChange,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = satuanFocus,
                onNext = { hppFocus.requestFocus() }
            )
            // The label names the chosen unit, or the item's own unit while none is chosen,
            // because the cost is per that unit.
            CommonCompactOutlinedInput(
                value = hppInput,
                onValueChange = onHPPChange,
                label = "HPP / ${satuanInput.ifBlank { item.satuan.orEmpty() }}",
                modifier = Modifier.fillMaxWidth().focusRequester(hppFocus).onPreviewKeyEvent(remember { PembelianEditDiscEnterFocus(discFocus) }),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            CommonCompactOutlinedInput(
                value = discInput,
                onValueChange = onDiscChange,
                label = "Diskon",
                modifier = Modifier.fillMaxWidth().focusRequester(discFocus).onPreviewKeyEvent(remember { PembelianEditLokasiEnterFocus(lokasiFocus) }),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            // onNext of the last field is onSave, so Enter on the location saves just like the
            // Simpan button.
            CommonExposedDropdown(
                selectedValue = lokasiInput,
                label = "Lokasi",
                options = lokasiOptions,
                onValueChange = onLokasiChange,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = lokasiFocus,
                onNext = onSave
            )
            // A preview only: quantity times cost minus discount, computed from the strings as
            // typed. For example, qty "2", HPP "1.500" and discount "500" show 2 × 1500 − 500 =
            // 2500. The discount comes off the whole line, not off each unit.
            Text(
                "Jumlah: ${formatCurrency(qtyInput.toDoubleLocale() * hppInput.toDoubleLocale() - discInput.toDoubleLocale())}",
                fontWeight = FontWeight.Bold
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                CommonCompactOutlinedButton(text = "Batal", onClick = onDismiss)
                CommonCompactButton(text = "Simpan", onClick = onSave)
            }
        }
    }
}

/**
 * Adds a new item to the master data from the purchase screen (for a code that was not found);
 * [onSave] gets the saved item so it can be bought at once.
 */
@Composable
fun AddBarangModal(isVisible: Boolean, onDismiss: () -> Unit, onSave: (v_BarangModel) -> Unit, prefilledKodeBarang: String?) {
    if (!isVisible) return
    val barangRepository = LocalRepositorySwitcher.current.barangRepository
    val scope = rememberCoroutineScope()
    // The code starts as the prefilled one. remember keeps this first value, so a different
    // prefilled code takes effect only after the dialog closes and opens again.
    var kode by remember { mutableStateOf(prefilledKodeBarang.orEmpty()) }
    var nama by remember { mutableStateOf("") }
    // The unit defaults to "PCS", and a unit left blank is saved as null.
    var satuan by remember { mutableStateOf("PCS") }
    var hpp by remember { mutableStateOf("") }
    var harga by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val namaFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { namaFocus.requestFocus() }
    // save is a plain lambda shared by the price field's Done action and the Simpan button.
    val save = {
        if (kode.isBlank() || nama.isBlank()) {
            error = "Kode dan nama barang harus diisi"
        } else {
            scope.launch {
                try {
                    // The trimmed code is looked up first. If the code already exists, the save
                    // stops with an error and nothing is written.
                    if (barangRepository.getBarangByKode(kode.trim()) != null) {
                        error = "Kode barang sudah ada"
                        return@launch
                    }
                    // Code, name and unit are trimmed before saving, and HPP and price are parsed
                    // from the typed strings.
                    val barang = BarangModel(
                        kode = kode.trim(), nama = nama.trim(), satuan = satuan.trim().ifBlank { null },
                        hpp = hpp.toDoubleLocale(), harga = harga.toDoubleLocale()
                    )
                    barangRepository.saveBarang(barang)
                    // The caller gets a v_BarangModel built from the same values rather than read
                    // back from the repository. The dialog does not close itself; that is left to
                    // the caller.
                    onSave(v_BarangModel(kode = barang.kode, nama = barang.nama, satuan = barang.satuan, hpp = barang.hpp, harga = barang.harga))
                } catch (e: Exception) {
                    // Any failure in the lookup or the save shows its message in the dialog and
                    // leaves the fields as typed.
                    error = "Gagal menyimpan: ${e.message}"
                }
            }
        }
    }
    CommonResponsiveSheet(show = true, onDismiss = onDismiss, widthFraction = 0.4f) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Tambah Barang Master", style = MaterialTheme.typography.titleLarge)
            CommonCompactOutlinedInput(kode, { kode = it }, "Kode / Barcode", Modifier.fillMaxWidth())
            CommonCompactOutlinedInput(nama, { nama = it }, "Nama Barang", Modifier.fillMaxWidth().focusRequester(namaFocus))
            CommonCompactOutlinedInput(satuan, { satuan = it }, "Satuan", Modifier.fillMaxWidth())
            CommonCompactOutlinedInput(
                hpp, { hpp = it }, "HPP", Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
            )
            CommonCompactOutlinedInput(
                harga, { harga = it }, "Harga Jual", Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { save() }),
                visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
            )
            // The error stays shown until another save attempt replaces it or the dialog closes.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                CommonCompactOutlinedButton(text = "Batal", onClick = onDismiss)
                CommonCompactButton(text = "Simpan", onClick = { save() })
            }
        }
    }
}
