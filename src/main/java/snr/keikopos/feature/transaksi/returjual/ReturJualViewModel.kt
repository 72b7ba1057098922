package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.SupervisorAuth
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import kotlin.math.abs

/** Customer kode of a return without a chosen customer (walk-in). */
private const val UMUM = "000"
/**
 * Rows per history page, passed to getPagedHistory together with currentPage.
 */
private const val PAGE_SIZE = 20

/** Drag distance (px) past which a cart row counts as swiped away. */
private const val SWIPE_THRESHOLD = 150f

/**
 * Sales return (retur jual): items a customer brings back, each no more than was sold to that
 * customer and not yet returned. Saving puts the items back into stock at the chosen location
 * and refunds the total in cash or through a bank card.
 */
class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    val returJualRepository = repositorySwitcher.returJualRepository
    private val barangRepository = repositorySwitcher.barangRepository
    /**
     * Every coroutine here runs on the main thread, so writes to state need no locking. Under
     * SupervisorJob a failed launch does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var state by mutableStateOf(ReturJualState())

    /** Banks of the EDC machines, offered for a card refund. */
    var availableBanks by mutableStateOf(emptyList<String>())
        private set

    /**
     * SupervisorAuth reads and writes its dialog state through these lambdas, so the authorisation
     * state lives inside the same state object as everything else.
     */
    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })
    /**
     * Accumulated horizontal drag per cart row, keyed by the row's index.
     */
    private val dragOffsets = mutableMapOf<Int, Float>()

    /**
     * The launch in loadInitialData only runs after init returns, so newTransaction has already
     * filled returHead and noTrx by the time the lists arrive.
     */
    init {
        loadInitialData()
        newTransaction()
    }

    private fun loadInitialData() {
        scope.launch {
            try {
                val lokasi = repositorySwitcher.lokasiRepository.getLokasiList()
                val kodes = lokasi.map { it.kode }
                state = state.copy(
                    listLokasi = lokasi,
                    listCustomer = repositorySwitcher.customerRepository.getCustomerList(),
                    selectedLokasi = if (sessionManager.lokasi in kodes || kodes.isEmpty()) sessionManager.lokasi else kodes.first()
                )
                // The banks are set last, so a failure in any earlier call leaves availableBanks
                // empty, with only the toast to show it.
                availableBanks = repositorySwitcher.edcRepository.getBankList()
            } catch (e: Exception) {
                notify("Gagal load data: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** A new return number with an empty cart; the customer and location stay. */
    fun newTransaction() {
        // id stays empty until saving sets it to noTrx.
        state = state.copy(
            returHead = ReturJualHeadModel(
                id = "",
                noTrx = IdGenerator.generateTrxNo(TransactionType.RETUR_JUAL),
                customer = state.returHead.customer
            ),
            cartItems = emptyList(),
            isCardPayment = false
        )
        clearInput()
    }

    /**
     * Back to one base unit of nothing, with focus on the barcode field for the next scan.
     */
    private fun clearInput() {
        state = state.copy(
            inputKodeBrg = "", inputQty = 1.0, inputHarga = 0.0, selectedBarang = null,
            listMultiPrice = emptyList(), konversi = 1.0, satuan2 = null,
            focusRequesterTarget = ReturJualState.FocusTarget.Barcode
        )
    }

    // ── Input ────────────────────────────────────────────────────────────────

    fun onCustomerChange(kode: String) {
        // nama is null for a kode not in the list; saving then tries the list again.
        val nama = state.listCustomer.firstOrNull { it.kode == kode }?.nama
        state = state.copy(returHead = state.returHead.copy(customer = kode, namaCustomer = nama))
    }

    fun toggleCustomerInfo() {
        state = state.copy(isCustomerInfoExpanded = !state.isCustomerInfoExpanded)
    }

    fun onSelectLokasi(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun onInputBarcodeChanged(value: String) {
        state = state.copy(inputKodeBrg = value)
    }

    /** Enter in the input fields looks up the typed code while no item is chosen yet. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only a key-down of either Enter key is handled. Any other key, or Enter once an item is
        // chosen, returns false so other handlers still receive it.
        if (event.type != KeyEventType.KeyDown || (event.key != Key.Enter && event.key != Key.NumPadEnter)) return false
        if (state.selectedBarang != null) return false
        checkBarang()
        return true
    }

    /** Looks up the typed kode at the chosen location and makes it the item being entered. */
    fun checkBarang() {
        val kode = state.inputKodeBrg.trim()
        if (kode.isBlank()) {
            notify("Kode barang belum diisi", ToastLevel.Warning)
            return
        }
        scope.launch {
            try {
                // The location is read when the coroutine runs, not when the lookup was asked for.
                val barang = barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
                if (barang == null) notify("Barang tidak ditemukan", ToastLevel.Warning) else select(barang)
            } catch (e: Exception) {
                notify("Error: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** The item picked in the search: looked up by its kode at the chosen location. */
    fun onBarangSelected(barang: v_BarangModel) {
        // The picked model is not used as it stands; it is fetched again for the chosen location.
        state = state.copy(inputKodeBrg = barang.kode, showFindBarangModal = false)
        checkBarang()
    }

    /** The item found by kode: base unit, qty 1, its selling price. */
    private fun select(barang: v_BarangModel) {
        // If the item has units other than its base unit, focus goes to the unit picker first,
        // otherwise straight to qty.
        val units = barang.multiPrices.orEmpty().filter { !it.satuan.isNullOrBlank() && it.satuan != barang.satuan }
        state = state.copy(
            inputKodeBrg = barang.kode,
            selectedBarang = barang,
            listMultiPrice = barang.multiPrices.orEmpty(),
            satuan2 = barang.satuan,
            konversi = 1.0,
            inputQty = 1.0,
            inputHarga = barang.harga ?: 0.0,
            showFindBarangModal = false,
            focusRequesterTarget = if (units.isNotEmpty()) ReturJualState.FocusTarget.Satuan else ReturJualState.FocusTarget.Qty
        )
    }

    /** The base unit has conversion 1; another unit takes its multi-price qty and unit price. */
    fun onSatuanChange(satuan: String) {
        val barang = state.selectedBarang ?: return
        if (satuan == barang.satuan) {
            state = state.copy(satuan2 = satuan, konversi = 1.0, inputHarga = barang.harga ?: 0.0)
            return
        }
        // A unit without a multi-price entry is ignored and nothing changes.
        val mp = state.listMultiPrice.find { it.satuan == satuan } ?: return
        val konversi = mp.qty ?: 1.0
        // Price for the whole unit: hargaGab if given, else the per-piece price times konversi.
        // For example, 2,000 × 12 = 24,000 per box.
        state = state.copy(satuan2 = satuan, konversi = konversi, inputHarga = mp.hargaGab ?: ((mp.harga ?: 0.0) * konversi))
    }

    fun onInputQtyChanged(value: String) {
        state = state.copy(inputQty = value.toDoubleLocale())
    }

    fun onInputHargaChanged(value: String) {
        state = state.copy(inputHarga = value.toDoubleLocale())
    }

    /**
     * Adds the item being entered to the cart (a line of the same item and unit grows). The qty in
     * base units may not exceed what was sold to the customer and is not yet returned.
     */
    fun addItem() {
        val barang = state.selectedBarang
        if (barang == null) {
            notify("Pilih barang terlebih dahulu", ToastLevel.Warning)
            return
        }
        if (state.inputQty <= 0) {
            notify("Qty harus lebih dari 0", ToastLevel.Warning)
            return
        }
        val satuan = state.satuan2 ?: barang.satuan ?: ""
        // Quantity in base units. For example, 2 boxes × 12 = 24.
        val qty = state.inputQty * state.konversi
        scope.launch {
            try {
                // Cart lines already hold base units, so every unit of this item adds up into one
                // total.
                val inCart = state.cartItems.filter { it.kodeBarang == barang.kode }.sumOf { it.qty ?: 0.0 }
                // What may still be returned, minus what this cart already takes back.
                val sisa = returJualRepository.getReturnableQty(customer(), barang.kode, state.returHead.noTrx) - inCart
                if (qty > sisa) {
                    // The remainder is shown no lower than 0, even when the cart already exceeds
                    // it.
                    notify("Qty retur melebihi qty terjual (sisa ${formatNumber(sisa.coerceAtLeast(0.0))} ${barang.satuan ?: ""})", ToastLevel.Warning)
                    return@launch
                }
                val cart = state.cartItems.toMutableList()
                // A line is merged only when both the item and the unit match; another unit of the
                // same item becomes its own line.
                val i = cart.indexOfFirst { it.kodeBarang == barang.kode && it.satuan == satuan }
                if (i >= 0) {
                    val line = cart[i]
                    val newQty = (line.qty ?: 0.0) + qty
                    // The merged line keeps its own base-unit price; the price just typed is not
                    // applied. For example, 24 @ 2,000 plus 12 gives 36 and 72,000.
                    cart[i] = line.copy(qty = newQty, subHarga = newQty * (line.harga ?: 0.0))
                } else {
                    // Stored per base unit. For example, 24,000 / 12 = 2,000.
                    val harga = state.inputHarga / state.konversi
                    cart.add(
                        ReturJualModel(
                            subHarga = qty * harga, bkp = 0, kodeBarang = barang.kode, namaBarang = barang.nama, qty = qty,
                            satuan = satuan, konversi = state.konversi, harga = harga, hpp = barang.hpp, kodeLokasi = state.selectedLokasi
                        )
                    )
                }
                state = state.copy(cartItems = cart)
                clearInput()
            } catch (e: Exception) {
                notify("Error: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun removeItem(index: Int) {
        // An index outside the cart is ignored.
        if (index !in state.cartItems.indices) return
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
    }

    /** A row swiped away leaves the cart. */
    fun onSwipeItem(index: Int) = removeItem(index)

    fun onDragStart(index: Int) {
        dragOffsets[index] = 0f
    }

    fun onDrag(index: Int, offset: Float) {
        dragOffsets[index] = (dragOffsets[index] ?: 0f) + offset
    }

    fun onDragStop(index: Int) {
        // A drag past the threshold in either direction removes the row, and its offset is always
        // dropped.
        if (abs(dragOffsets.remove(index) ?: 0f) > SWIPE_THRESHOLD) onSwipeItem(index)
    }

    /** Takes a cart line back into the input to change its price or qty. */
    fun onItemPriceClick(index: Int) {
        // The line is removed only after its item is found again, so a failed lookup leaves the
        // cart unchanged.
        val line = state.cartItems.getOrNull(index) ?: return
        scope.launch {
            val barang = barangRepository.getVBarangByKodeAndLokasi(line.kodeBarang ?: return@launch, state.selectedLokasi)
                ?: return@launch
            removeItem(index)
            // Converts back to the line's unit. For example, 36 / 12 = 3 boxes and 2,000 × 12 =
            // 24,000.
            state = state.copy(
                inputKodeBrg = barang.kode, selectedBarang = barang, listMultiPrice = barang.multiPrices.orEmpty(),
                satuan2 = line.satuan, konversi = line.konversi, inputQty = (line.qty ?: 0.0) / line.konversi,
                inputHarga = (line.harga ?: 0.0) * line.konversi, focusRequesterTarget = ReturJualState.FocusTarget.Harga
            )
        }
    }

    fun updateFocusTarget(target: ReturJualState.FocusTarget?) {
        state = state.copy(focusRequesterTarget = target)
    }

    fun resetFocus() {
        state = state.copy(focusRequesterTarget = ReturJualState.FocusTarget.None)
    }

    fun openFindBarang() {
        state = state.copy(showFindBarangModal = true)
    }

    fun closeFindBarang() {
        state = state.copy(showFindBarangModal = false)
    }

    // ── Payment and save ─────────────────────────────────────────────────────

    fun toggleCardPayment(isCard: Boolean) {
        state = state.copy(isCardPayment = isCard)
    }

    fun onBankChange(bank: String) {
        state = state.copy(returHead = state.returHead.copy(bank = bank))
    }

    /**
     * Saves the return: each item again within what was sold and not yet returned, the refund in
     * cash, or all of it by card when card payment is chosen (then a bank is needed).
     */
    fun saveTransaction() {
        if (state.cartItems.isEmpty()) {
            notify("Belum ada barang yang ditambahkan", ToastLevel.Warning)
            return
        }
        if (state.isCardPayment && state.returHead.bank.isNullOrBlank()) {
            notify("Pilih bank terlebih dahulu", ToastLevel.Warning)
            return
        }
        // The finally block clears isSaving on every path, including the early return inside the
        // loop.
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                val head = state.returHead
                // The check is repeated per item at save time over all of its units, because the
                // returnable quantity can change after items were added.
                for ((kode, lines) in state.cartItems.groupBy { it.kodeBarang.orEmpty() }) {
                    val sisa = returJualRepository.getReturnableQty(customer(), kode, head.noTrx)
                    if (lines.sumOf { it.qty ?: 0.0 } > sisa) {
                        notify("Qty retur ${lines.first().namaBarang ?: kode} melebihi qty terjual (sisa ${formatNumber(sisa.coerceAtLeast(0.0))})", ToastLevel.Warning)
                        return@launch
                    }
                }
                val tanggal = DateTimeUtils.getCurrentDateTimeString()
                val total = state.totalBayar
                // A card refund covers the whole total, otherwise it is all cash. For example,
                // 50,000 by card gives tunai 0 and nonTunai 50,000.
                val nonTunai = if (state.isCardPayment) total else 0.0
                val saved = head.copy(
                    id = head.noTrx, tanggal = tanggal, customer = customer(),
                    namaCustomer = head.namaCustomer ?: state.listCustomer.firstOrNull { it.kode == customer() }?.nama,
                    userId = sessionManager.userId, total = total, tunai = total - nonTunai, nonTunai = nonTunai,
                    bank = if (state.isCardPayment) head.bank else null
                )
                // Detail ids are noTrx-1, noTrx-2, … in cart order, and noUrut starts at 1.
                val details = state.cartItems.mapIndexed { i, d -> d.copy(id = "${head.noTrx}-${i + 1}", noTrx = head.noTrx, noUrut = i + 1) }
                returJualRepository.saveTransaction(saved, details)
                // Upload runs in its own coroutine, and runCatching drops its failure, so a return
                // that was saved is still reported as saved.
                scope.launch { runCatching { returJualRepository.uploadUnsynced() } }
                notify("Retur jual ${head.noTrx} berhasil disimpan", ToastLevel.Success)
                newTransaction()
            } catch (e: Exception) {
                notify("Gagal simpan: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isSaving = false)
            }
        }
    }

    /**
     * A null or blank customer means the walk-in kode.
     */
    private fun customer() = state.returHead.customer?.takeIf { it.isNotBlank() } ?: UMUM

    // ── History ──────────────────────────────────────────────────────────────

    /** Switches between the input and the history; opening the history loads it. */
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        // History is loaded only when the view opens, not when it closes.
        if (state.showList) scope.launch { loadHistory() }
    }

    /** Loads the page of returns matching the search and the date filter; the total counts live ones. */
    suspend fun loadHistory() {
        state = state.copy(isLoading = true)
        try {
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            val result = returJualRepository.getPagedHistory(state.searchTerm, state.currentPage, PAGE_SIZE, range.from, range.to)
            // The sum covers only the rows of the current page.
            state = state.copy(historyResult = result, totalSum = result.items.filter { !it.isDeleted }.sumOf { it.total })
        } catch (e: Exception) {
            notify("Gagal load riwayat: ${e.message}", ToastLevel.Danger)
        } finally {
            state = state.copy(isLoading = false)
        }
    }

    fun onSearchTermChange(term: String) {
        // Any change to the filter starts again from page 1.
        state = state.copy(searchTerm = term, currentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // Dates only trigger a reload under the "Custom" filter; otherwise they are kept for
        // later.
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /** Shows the lines of [noTrx] under its row, or hides them when they are shown. */
    fun onHistoryExpand(noTrx: String) {
        // Tapping the open row closes it. Opening a row fetches its lines again and replaces any
        // cached entry.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        state = state.copy(expandedNoTrx = noTrx)
        scope.launch {
            try {
                state = state.copy(expandedDetails = state.expandedDetails + (noTrx to returJualRepository.getDetails(noTrx)))
            } catch (e: Exception) {
                notify("Gagal load detail: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** Deletes a saved return (its items leave the stock again); needs "Editing" or a supervisor. */
    fun deleteHistory(item: ReturJualHeadModel) {
        auth.check {
            state = state.copy(isLoading = true)
            scope.launch {
                try {
                    if (returJualRepository.deleteTransaction(item.noTrx)) {
                        notify("Transaksi berhasil dihapus", ToastLevel.Success)
                        // Reloading shows the row as deleted and updates the page sum.
                        loadHistory()
                    } else {
                        notify("Gagal menghapus transaksi", ToastLevel.Danger)
                    }
                } catch (e: Exception) {
                    notify("Error: ${e.message}", ToastLevel.Danger)
                } finally {
                    state = state.copy(isLoading = false)
                }
            }
        }
    }

    /** Restores a deleted return (its items go back into stock); needs "Editing" or a supervisor. */
    fun undeleteHistory(item: ReturJualHeadModel) {
        auth.check {
            state = state.copy(isLoading = true)
            scope.launch { UndeleteHistoryCoroutine(this@ReturJualViewModel, item).run() }
        }
    }

    // ── Supervisor authorisation ─────────────────────────────────────────────

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    /**
     * A toast not yet consumed is overwritten.
     */
    private fun notify(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }
}
