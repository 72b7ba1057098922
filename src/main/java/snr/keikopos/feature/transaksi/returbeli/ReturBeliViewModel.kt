package snr.keikopos.feature.transaksi.returbeli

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
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

private const val PAGE_SIZE = 20

/**
 * Purchase return (retur beli): items sent back to a supplier, each with its reason and no more
 * than was bought from that supplier and not yet returned. Saving takes the items out of the
 * stock at the chosen location.
 */
class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    private val returBeliRepository = repositorySwitcher.returBeliRepository
    private val barangRepository = repositorySwitcher.barangRepository
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var state by mutableStateOf(ReturBeliState())
        private set

    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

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
                    listSupplier = repositorySwitcher.supplierRepository.getSupplierList(),
                    selectedLokasi = if (sessionManager.lokasi in kodes || kodes.isEmpty()) sessionManager.lokasi else kodes.first()
                )
            } catch (e: Exception) {
                notify("Gagal load data: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** A new return number with an empty cart; the supplier and location stay. */
    fun newTransaction() {
        state = state.copy(
            returHead = ReturBeliHeadModel(
                noTrx = IdGenerator.generateTrxNo(TransactionType.RETUR_BELI),
                supplier = state.returHead.supplier,
                namaSupplier = state.returHead.namaSupplier
            ),
            cartItems = emptyList()
        )
        clearInput()
    }

    private fun clearInput() {
        state = state.copy(
            inputKodeBrg = "", inputQty = 1.0, inputHarga = 0.0, selectedBarang = null,
            listMultiPrice = emptyList(), konversi = 1.0, satuan2 = null,
            focusRequesterTarget = ReturBeliState.FocusTarget.Barcode
        )
    }

    // ── Input ────────────────────────────────────────────────────────────────

    /** The supplier the items go back to; the items already in the cart are checked again on save. */
    fun onSupplierChange(kode: String) {
        val nama = state.listSupplier.firstOrNull { it.kode == kode }?.nama
        state = state.copy(returHead = state.returHead.copy(supplier = kode, namaSupplier = nama))
    }

    fun toggleSupplierInfo() {
        state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded)
    }

    fun updateLokasi(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun updateInputKodeBrg(value: String) {
        state = state.copy(inputKodeBrg = value)
    }

    /** Enter in the kode field looks the item up. */
    fun onBarcodeKeyEvent(event: KeyEvent): Boolean = BarangEnterKeyHandler(this)(event)

    /** Enter in the qty field moves on to the price. */
    fun onQtyKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || (event.key != Key.Enter && event.key != Key.NumPadEnter)) return false
        updateFocusTarget(ReturBeliState.FocusTarget.Harga)
        return true
    }

    /** Enter in the price field adds the item. */
    fun onHargaKeyEvent(event: KeyEvent): Boolean = AddItemEnterKeyHandler(this)(event)

    /** Looks up the typed kode at the chosen location and makes it the item being entered. */
    fun checkBarang() {
        val kode = state.inputKodeBrg.trim()
        if (kode.isBlank()) {
            notify("Kode barang belum diisi", ToastLevel.Warning)
            return
        }
        scope.launch {
            try {
                val barang = barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
                if (barang == null) notify("Barang tidak ditemukan", ToastLevel.Warning) else select(barang)
            } catch (e: Exception) {
                notify("Error: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** The item picked in the search: looked up by its kode at the chosen location. */
    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(inputKodeBrg = barang.kode, showFindBarangModal = false)
        checkBarang()
    }

    /** The item found by kode: base unit, qty 1, its purchase price (hpp). */
    private fun select(barang: v_BarangModel) {
        val units = barang.multiPrices.orEmpty().filter { !it.satuan.isNullOrBlank() && it.satuan != barang.satuan }
        state = state.copy(
            inputKodeBrg = barang.kode,
            selectedBarang = barang.toModel(),
            listMultiPrice = barang.multiPrices.orEmpty(),
            satuan2 = barang.satuan,
            konversi = 1.0,
            inputQty = 1.0,
            inputHarga = barang.hpp ?: 0.0,
            showFindBarangModal = false,
            focusRequesterTarget = if (units.isNotEmpty()) ReturBeliState.FocusTarget.Satuan else ReturBeliState.FocusTarget.Qty
        )
    }

    /** The base unit has conversion 1; another unit takes its multi-price qty, the price scales with it. */
    fun onSatuanChange(satuan: String) {
        val barang = state.selectedBarang ?: return
        val konversi = if (satuan == barang.satuan) 1.0 else state.listMultiPrice.find { it.satuan == satuan }?.qty ?: return
        state = state.copy(satuan2 = satuan, konversi = konversi, inputHarga = (barang.hpp ?: 0.0) * konversi)
    }

    fun onQtyChange(qty: Double) {
        state = state.copy(inputQty = qty)
    }

    fun onHargaChange(harga: Double) {
        state = state.copy(inputHarga = harga)
    }

    /**
     * Adds the item being entered to the cart (a line of the same item and unit grows). The qty in
     * base units may not exceed what was bought from the supplier and is not yet returned.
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
        val supplier = state.returHead.supplier
        if (supplier.isNullOrBlank()) {
            notify("Pilih supplier terlebih dahulu", ToastLevel.Warning)
            return
        }
        val satuan = state.satuan2 ?: barang.satuan ?: ""
        val qty = state.inputQty * state.konversi
        scope.launch {
            try {
                val inCart = state.cartItems.filter { it.kodeBarang == barang.kode }.sumOf { it.qty ?: 0.0 }
                val sisa = returBeliRepository.getReturnableQty(supplier, barang.kode, state.returHead.noTrx) - inCart
                if (qty > sisa) {
                    notify("Qty retur melebihi qty pembelian (sisa ${formatNumber(sisa.coerceAtLeast(0.0))} ${barang.satuan ?: ""})", ToastLevel.Warning)
                    return@launch
                }
                val cart = state.cartItems.toMutableList()
                val i = cart.indexOfFirst { it.kodeBarang == barang.kode && it.satuan == satuan }
                if (i >= 0) {
                    val line = cart[i]
                    val newQty = (line.qty ?: 0.0) + qty
                    cart[i] = line.copy(qty = newQty, subHarga = newQty * (line.harga ?: 0.0))
                } else {
                    val harga = state.inputHarga / state.konversi
                    cart.add(
                        ReturBeliModel(
                            subHarga = qty * harga, bkp = 0, kodeBarang = barang.kode, namaBarang = barang.nama, qty = qty,
                            satuan = satuan, konversi = state.konversi, harga = harga, kodeLokasi = state.selectedLokasi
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

    /** Why the cart line [index] goes back (a code of [RETUR_REASONS]). */
    fun onReasonChange(index: Int, reason: String) {
        if (index !in state.cartItems.indices) return
        state = state.copy(cartItems = state.cartItems.mapIndexed { i, d -> if (i == index) d.copy(reason = reason) else d })
    }

    fun removeItem(index: Int) {
        if (index !in state.cartItems.indices) return
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
    }

    fun updateFocusTarget(target: ReturBeliState.FocusTarget?) {
        state = state.copy(focusRequesterTarget = target)
    }

    fun resetFocus() {
        state = state.copy(focusRequesterTarget = ReturBeliState.FocusTarget.None)
    }

    fun openFindBarang() {
        state = state.copy(showFindBarangModal = true)
    }

    fun closeFindBarang() {
        state = state.copy(showFindBarangModal = false)
    }

    /** Saves the return after checking each item again against what was bought and not yet returned. */
    fun saveTransaction() {
        if (state.cartItems.isEmpty()) {
            notify("Belum ada barang yang ditambahkan", ToastLevel.Warning)
            return
        }
        val supplier = state.returHead.supplier
        if (supplier.isNullOrBlank()) {
            notify("Pilih supplier terlebih dahulu", ToastLevel.Warning)
            return
        }
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                val head = state.returHead
                for ((kode, lines) in state.cartItems.groupBy { it.kodeBarang.orEmpty() }) {
                    val sisa = returBeliRepository.getReturnableQty(supplier, kode, head.noTrx)
                    if (lines.sumOf { it.qty ?: 0.0 } > sisa) {
                        notify("Qty retur ${lines.first().namaBarang ?: kode} melebihi qty pembelian (sisa ${formatNumber(sisa.coerceAtLeast(0.0))})", ToastLevel.Warning)
                        return@launch
                    }
                }
                val total = state.totalBayar
                val saved = head.copy(
                    id = head.noTrx, tanggal = DateTimeUtils.getCurrentDateTimeString(), userId = sessionManager.userId,
                    nominal = total, tunai = state.tunaiComputed
                )
                val details = state.cartItems.mapIndexed { i, d -> d.copy(id = "${head.noTrx}-${i + 1}", noTrx = head.noTrx, noUrut = i + 1) }
                returBeliRepository.saveTransaction(saved, details)
                scope.launch { runCatching { returBeliRepository.uploadUnsynced() } }
                notify("Retur beli ${head.noTrx} berhasil disimpan", ToastLevel.Success)
                newTransaction()
            } catch (e: Exception) {
                notify("Gagal simpan: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isSaving = false)
            }
        }
    }

    // ── History ──────────────────────────────────────────────────────────────

    /** Switches between the input and the history; opening the history loads it. */
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        if (state.showList) scope.launch { loadHistory() }
    }

    /** Loads the page of returns matching the search and the date filter; the total counts live ones. */
    suspend fun loadHistory() {
        state = state.copy(isLoading = true)
        try {
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            val result = returBeliRepository.getPagedHistory(state.searchTerm, state.currentPage, PAGE_SIZE, range.from, range.to)
            state = state.copy(historyResult = result, totalSum = result.items.filter { !it.isDeleted }.sumOf { it.nominal ?: 0.0 })
        } catch (e: Exception) {
            notify("Gagal load riwayat: ${e.message}", ToastLevel.Danger)
        } finally {
            state = state.copy(isLoading = false)
        }
    }

    fun onSearchTermChange(term: String) {
        state = state.copy(searchTerm = term, currentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /** Shows the lines of [noTrx] under its row, or hides them when they are shown. */
    fun onHistoryExpand(noTrx: String) {
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        state = state.copy(expandedNoTrx = noTrx)
        scope.launch {
            try {
                state = state.copy(expandedDetails = state.expandedDetails + (noTrx to returBeliRepository.getDetails(noTrx)))
            } catch (e: Exception) {
                notify("Gagal load detail: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** Deletes a saved return (its items come back into stock); needs "Editing" or a supervisor. */
    fun deleteHistory(item: ReturBeliHeadModel) = setDeleted(item, true)

    /** Restores a deleted return (its items leave the stock again); needs "Editing" or a supervisor. */
    fun undeleteHistory(item: ReturBeliHeadModel) = setDeleted(item, false)

    private fun setDeleted(item: ReturBeliHeadModel, deleted: Boolean) {
        auth.check {
            state = state.copy(isLoading = true)
            scope.launch {
                try {
                    val done = if (deleted) returBeliRepository.deleteTransaction(item.noTrx) else returBeliRepository.undeleteTransaction(item.noTrx)
                    if (done) {
                        notify(if (deleted) "Transaksi berhasil dihapus" else "Transaksi berhasil dipulihkan", ToastLevel.Success)
                        loadHistory()
                    } else {
                        notify(if (deleted) "Gagal menghapus transaksi" else "Gagal memulihkan transaksi", ToastLevel.Danger)
                    }
                } catch (e: Exception) {
                    notify("Error: ${e.message}", ToastLevel.Danger)
                } finally {
                    state = state.copy(isLoading = false)
                }
            }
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

    private fun notify(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }
}

/** Reasons a purchased item goes back to the supplier, as stored on the return line. */
val RETUR_REASONS = listOf("EXPIRED", "RUSAK", "SALAH_KIRIM", "LAINNYA")

/** The shown text of a return reason; a reason not in [RETUR_REASONS] is shown as it is. */
fun translateExpiredReason(reason: String): String = when (reason) {
    "EXPIRED" -> "Kadaluarsa"
    "RUSAK" -> "Rusak"
    "SALAH_KIRIM" -> "Salah Kirim"
    "LAINNYA" -> "Lainnya"
    else -> reason
}
