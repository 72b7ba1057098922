/*
 * Extension functions on PembelianViewModel that drive purchase entry: looking up an item,
 * choosing its unit, staging sell-price changes and editing cart lines, each by replacing state
 * with a copy. A lookup through checkBarang fills the input fields, and addItem either adds the
 * line or first opens the price-update dialog when the cost changed. That dialog ends in
 * executeUpdateBarang, addWithoutUpdate or closePriceUpdateModal, and isEditingPriceUpdate decides
 * whether they add a cart line or only reset input. Cart lines store qty in base units and hpp per
 * base unit, while the inputs hold values for the chosen unit.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

/**
 * An explicit kode wins over the typed one, so picking from the search dialog works whatever is in
 * the input. A found item resets qty to 1, discount to 0 and the unit to its base unit at
 * conversion 1. It also sets inputHPP and initialHPP to its hpp, which addItem later compares
 * against.
 */
fun PembelianViewModel.checkBarang(kode: String? = null) {
    val searchKode = kode ?: state.inputKodeBrg
    if (searchKode.isBlank()) return
    scope.launch {
        try {
            val barang = barangRepository.getVBarangByKodeAndLokasi(searchKode, state.selectedLokasi)
            if (barang != null) {
                // Focus goes to the unit picker only when other units exist; otherwise it goes
                // straight to qty.
                val filteredMulti = barang.multiPrices ?: emptyList()
                state = state.copy(
                    selectedBarang = barang.toModel(), listMultiPrice = filteredMulti, inputKodeBrg = barang.kode, inputHPP = barang.hpp ?: 0.0, initialHPP = barang.hpp ?: 0.0,
                    inputQty = 1.0, inputDiscount = 0.0, satuan2 = barang.satuan, konversi = 1.0, focusRequesterTarget = if (filteredMulti.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.Qty
                )
            } else {
                // Remembering the missing code lets the add-item dialog start from what was
                // scanned, while openAddBarang opens it with none.
                state = state.copy(toastMessage = "Barang tidak ditemukan", toastLevel = ToastLevel.Warning, showAddBarangModal = true, pendingAddBarangKode = searchKode)
            }
        } catch (e: Exception) {
            state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }
}
fun PembelianViewModel.openFindBarang() {
    state = state.copy(showFindBarangModal = true)
}
fun PembelianViewModel.closeFindBarang() {
    state = state.copy(showFindBarangModal = false)
}
fun PembelianViewModel.openFindSupplier() {
    state = state.copy(showFindSupplierModal = true)
}
fun PembelianViewModel.closeFindSupplier() {
    state = state.copy(showFindSupplierModal = false)
}
fun PembelianViewModel.openAddBarang() {
    state = state.copy(showAddBarangModal = true, pendingAddBarangKode = null)
}
fun PembelianViewModel.closeAddBarang() {
    state = state.copy(showAddBarangModal = false, pendingAddBarangKode = null)
}
/**
 * Only the head's supplier code and name change; focus then moves on to item scanning.
 */
fun PembelianViewModel.onSupplierSelected(supplier: SupplierModel) {
    state = state.copy(
        beliHead = state.beliHead.copy(
            supplier = supplier.kode, namaSupplier = supplier.nama
        ), showFindSupplierModal = false
    )
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
}
fun PembelianViewModel.onBarangSelected(barang: v_BarangModel) {
    state = state.copy(showFindBarangModal = false)
    checkBarang(barang.kode)
}
/**
 * inputHPP becomes the cost of one chosen unit, the base hpp times the unit's qty. Example: hpp
 * 1000 and a unit of 12 give 12000. A unit that is neither the base unit nor in listMultiPrice
 * changes nothing.
 */
fun PembelianViewModel.onSatuanChange(satuan: String) {
    val barang = state.selectedBarang ?: return
    if (satuan != barang.satuan) {
        val mp = state.listMultiPrice.find { it.satuan == satuan }
        if (mp != null) {
            val conv = mp.qty ?: 1.0
            val hppPcs = barang.hpp ?: 0.0
            state = state.copy(satuan2 = satuan, konversi = conv, inputHPP = hppPcs * conv)
        }
    } else {
        state = state.copy(satuan2 = satuan, konversi = 1.0, inputHPP = (barang.hpp ?: 0.0))
    }
}
fun PembelianViewModel.onQtyChange(value: Double) {
    state = state.copy(inputQty = value)
}
fun PembelianViewModel.onHPPChange(value: Double) {
    state = state.copy(inputHPP = value)
}
fun PembelianViewModel.onDiscountChange(value: Double) {
    state = state.copy(inputDiscount = value)
}
fun PembelianViewModel.onDiscAkhirChange(value: Double) {
    state = state.copy(
        beliHead = state.beliHead.copy(discAkhir = value)
    )
}
fun PembelianViewModel.onTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(tunai = value))
}
fun PembelianViewModel.onNonTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(nonTunai = value))
}
fun PembelianViewModel.onJatuhTempoDaysChange(value: Int) {
    state = state.copy(inputJatuhTempoDays = value)
}

/**
 * wasEditing is read before the coroutine starts, because the success and error branches both
 * clear isEditingPriceUpdate before finally reads it.
 */
fun PembelianViewModel.executeUpdateBarang(hargaUtama: Double, multiPriceList: List<BarangMultiPriceModel>, hargaGrosir: Double? = null, hargaSpecial: Double? = null) {
    val barang = state.selectedBarang ?: return
    val wasEditing = state.isEditingPriceUpdate
    scope.launch {
        try {
            // The repository is not updated here; the changes are staged as pending
            // payloads to be sent with the pembelian transaction.
            val updatedBarang = barang.copy(
                hpp = state.inputHPP / state.konversi,
                harga = hargaUtama,
                hargaGrosir = hargaGrosir ?: barang.hargaGrosir,
                hargaSpecial = hargaSpecial ?: barang.hargaSpecial,
                updateTime = DateTimeUtils.getCurrentDateTimeString()
            )
            // New multi-price entries are appended to those already pending; entries without harga
            // are dropped.
            val updatedMulti = state.pendingBarangMultiPriceUpdates.toMutableList()
            val validUpdates = multiPriceList.filter { it.harga != null }
            
            state = state.copy(
                pendingBarangUpdates = state.pendingBarangUpdates + updatedBarang,
                pendingBarangMultiPriceUpdates = updatedMulti + validUpdates,
                showPriceUpdateModal = false, 
                isEditingPriceUpdate = false,
                toastMessage = "Perubahan harga disimpan ke payload transaksi",
                toastLevel = ToastLevel.Info
            )
        } catch (e: Exception) {
            state = state.copy(
                toastMessage = "Error update harga: ${e.message}",
                toastLevel = ToastLevel.Danger,
                showPriceUpdateModal = false, 
                isEditingPriceUpdate = false
            )
        } finally {
            // This runs on failure as well. From addItem the line is still added, and after
            // saveEditItem the line is already in the cart, so only input is reset.
            if (!wasEditing) addItemToCart() else resetInput()
        }
    }
}

/**
 * Dividing by konversi turns the per-unit input back into base-unit cost before the exact
 * comparison with initialHPP. An unchanged cost skips the dialog.
 */
fun PembelianViewModel.addItem() {
    val barang = state.selectedBarang ?: return
    val currentHPPPerUnit = state.inputHPP / state.konversi
    if (currentHPPPerUnit != state.initialHPP) {
        // Suggested sell prices keep the item's existing margin over HPP. Example: hpp 1000, harga
        // 1500, new per-unit cost 1200 gives newHargaJual 1700.
        state = state.copy(
            showPriceUpdateModal = true, newHargaJual = currentHPPPerUnit + ((barang.harga ?: 0.0) - (barang.hpp ?: 0.0)), newHargaGrosir = currentHPPPerUnit + ((barang.hargaGrosir ?: 0.0) - (barang.hpp ?: 0.0)), 
            newHargaSpecial = currentHPPPerUnit + ((barang.hargaSpecial ?: 0.0) - (barang.hpp ?: 0.0))
        )
    } else addItemToCart()
}

/**
 * Same effect as closePriceUpdateModal: hide the dialog and continue without staging a price
 * change.
 */
fun PembelianViewModel.addWithoutUpdate() {
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
    if (!wasEditing) addItemToCart() else resetInput()
}

fun PembelianViewModel.addItemToCart() {
    val barang = state.selectedBarang ?: return
    // A line merges only with one for the same item and the same chosen unit, so the same item in
    // another unit becomes a separate line.
    val existingItem = state.cartItems.find { it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 }
    if (existingItem != null) {
        // Qty is added in base units, e.g. 2 units of 12 add 24. totalNet is rebuilt from the
        // existing line's hpp, so a different inputHPP is not applied to the merged line.
        val updatedItem = existingItem.copy(qty = (existingItem.qty ?: 0.0) + (state.inputQty * state.konversi), subDiscount = (existingItem.subDiscount ?: 0.0) + state.inputDiscount, 
            totalNet = ((existingItem.hpp ?: 0.0) * ((existingItem.qty ?: 0.0) + (state.inputQty * state.konversi))) - ((existingItem.subDiscount ?: 0.0) + state.inputDiscount))
        state = state.copy(cartItems = state.cartItems.map { if (it.id == existingItem.id) updatedItem else it })
    } else {
        // The id joins the session id, noTrx, "-" and a random UUID, and noUrut is one past the
        // current line count. totalNet uses per-unit input, e.g. 12000 × 2 − 500 = 23500.
        val newItem = BeliDetailModel(id = (sessionManager.id ?: "") + (state.beliHead.noTrx ?: "") + "-" + java.util.UUID.randomUUID(), noTrx = state.beliHead.noTrx, noUrut = state.cartItems.size + 1, 
            transDate = DateTimeUtils.getCurrentDateTimeString(), kodeBarang = barang.kode, namaBarang = barang.nama, hpp = state.inputHPP / state.konversi, qty = state.inputQty * state.konversi, satuan = barang.satuan, satuan2 = state.satuan2, konversi = state.konversi, subDiscount = state.inputDiscount, 
            totalNet = (state.inputHPP * state.inputQty) - state.inputDiscount, kodeLokasi = state.selectedLokasi)
        state = state.copy(cartItems = state.cartItems + newItem)
    }
    // Clearing input and returning focus to the barcode field readies the screen for the next
    // scan.
    resetInput()
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
}

fun PembelianViewModel.closePriceUpdateModal() { 
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
    if (!wasEditing) addItemToCart() else resetInput()
}

fun PembelianViewModel.removeItem(index: Int) {
    val updatedList = state.cartItems.toMutableList()
    updatedList.removeAt(index)
    state = state.copy(cartItems = updatedList)
}

/**
 * Both lookups run in parallel and are awaited before state changes. Multi-prices are kept only if
 * they have no location or match the selected one.
 */
fun PembelianViewModel.openEditItem(index: Int) {
    if (index !in state.cartItems.indices) return
    val item = state.cartItems[index]
    scope.launch {
        // Fetch master barang and multi-price together to know the item's full context
        val mbDeferred = async { barangRepository.getBarangByKode(item.kodeBarang ?: "") }
        val multiDeferred = async { 
            barangMultiPriceRepository.getBarangMultiPriceByKodeBarang(item.kodeBarang ?: "")
                .filter { mp -> mp.lokasi.isNullOrEmpty() || mp.lokasi == state.selectedLokasi }
        }
        
        val masterBarang = mbDeferred.await()
        val availMulti = multiDeferred.await()

        state = state.copy(
            showFindBarangModal = false, // Ensure other modals are closed
            isEditItemVisible = true,
            selectedBarang = masterBarang,
            listMultiPrice = availMulti,
            inputKodeBrg = item.kodeBarang ?: "",
            initialHPP = masterBarang?.hpp ?: 0.0,
            editItemIndex = index,
            editQtyInput = formatInputNumber((item.qty ?: 0.0) / (item.konversi ?: 1.0)),
            editHPPInput = formatInputNumber((item.hpp ?: 0.0) * (item.konversi ?: 1.0)),
            editDiscountInput = formatInputNumber(item.subDiscount ?: 0.0),
            editSatuanInput = item.satuan2 ?: "",
            editLokasiInput = item.kodeLokasi
        )
    }
}

/**
 * An index that no longer points into the cart only closes the editor.
 */
fun PembelianViewModel.saveEditItem() {
    val idx = state.editItemIndex
    if (idx !in state.cartItems.indices) { closeEditItem(); return }
    val unitQty = state.editQtyInput.toDoubleLocale()
    val unitHpp = state.editHPPInput.toDoubleLocale()
    val disc = state.editDiscountInput.toDoubleLocale()
    
    val updatedList = state.cartItems.toMutableList()
    val current = updatedList[idx]
    
    // Find new conversion
    val selectedMulti = state.listMultiPrice.find { it.satuan == state.editSatuanInput }
    // The base unit always converts at 1.0. Other units fall back to the line's previous
    // conversion, then to 1.0, when the chosen unit has no multi-price entry.
    val konversi = if (state.editSatuanInput == current.satuan) 1.0 else selectedMulti?.qty ?: current.konversi ?: 1.0
    
    // Values are stored like addItemToCart does, with qty in base units and hpp per base unit.
    // Example: 3 units at 12000 and konversi 12 give qty 36 and hpp 1000.
    val totalQty = unitQty * konversi
    val hppPokok = unitHpp / konversi
    
    // Subtotal in nominal: qty * hpp - disc
    val newSubTotal = (unitQty * unitHpp) - disc
    
    val updatedItem = current.copy(
        qty = totalQty,
        satuan2 = state.editSatuanInput,
        konversi = konversi,
        hpp = hppPokok,
        subDiscount = disc,
        totalNet = newSubTotal,
        kodeLokasi = state.editLokasiInput
    )
    
    updatedList[idx] = updatedItem
    state = state.copy(cartItems = updatedList, editItemIndex = -1, isEditItemVisible = false)
    // The line is saved before the price check below, so the cart keeps the edit even if no dialog
    // follows.
    resetInput()

    // If the HPP changed, open the price update dialog for the edited item
    scope.launch {
        val currentCartHpp = current.hpp ?: 0.0
        val newHppPerUnit = unitHpp / konversi
        // A tolerance of 0.001 keeps rounding from the divide-and-multiply round trip from
        // counting as a cost change.
        if (abs(newHppPerUnit - currentCartHpp) > 0.001) {
            val barangRaw = barangRepository.getBarangByKode(current.kodeBarang ?: "")
            // The dialog opens only when no item is selected at that moment, so it does not take
            // over an entry already in progress.
            if (barangRaw != null && state.selectedBarang == null) {
                // Each margin is taken from the stored item and added to the new cost. Example:
                // harga 1500 over hpp 1000 with a new cost of 1100 suggests 1600.
                val selisihHarga = (barangRaw.harga ?: 0.0) - (barangRaw.hpp ?: 0.0)
                val selisihGrosir = (barangRaw.hargaGrosir ?: 0.0) - (barangRaw.hpp ?: 0.0)
                val selisihSpecial = (barangRaw.hargaSpecial ?: 0.0) - (barangRaw.hpp ?: 0.0)
                val newHPP = unitHpp / konversi
                state = state.copy(
                    selectedBarang = barangRaw,
                    inputHPP = unitHpp,
                    konversi = konversi,
                    showPriceUpdateModal = true,
                    newHargaJual = newHPP + selisihHarga,
                    newHargaGrosir = newHPP + selisihGrosir,
                    newHargaSpecial = newHPP + selisihSpecial,
                    initialHPP = barangRaw.hpp ?: 0.0,
                    isEditingPriceUpdate = true
                )
            }
        }
    }
}

/**
 * Unlike removeItem, an out-of-range index is ignored here rather than passed to removeAt.
 */
fun PembelianViewModel.removeCartItem(index: Int) {
    if (index !in state.cartItems.indices) return
    val updatedList = state.cartItems.toMutableList()
    updatedList.removeAt(index)
    state = state.copy(cartItems = updatedList)
}

fun PembelianViewModel.resetBarcodeAfterSave() {
    state = state.copy(showBarcodeAfterSave = false)
}
