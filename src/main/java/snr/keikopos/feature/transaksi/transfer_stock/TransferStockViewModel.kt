/*
 * Runs a stock-transfer entry screen. All screen data lives in one TransferStockState held in a
 * Compose mutableStateOf, and each change replaces it with copy(), so the UI reads only `state`. A
 * typed, scanned or picked code is looked up at the source location, and addItemToCart multiplies
 * the entered quantity by the chosen unit's conversion before merging it into the cart.
 * saveTransfer checks the input, builds a header and renumbered detail lines, saves them through
 * transferStockRepo, prints a receipt and starts a new number while keeping both locations. The
 * history panel lists, expands, deletes, restores, reprints and reopens past transfers, all in one
 * Main-dispatcher scope that clear() cancels, and failures become toast fields through notify.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

class TransferStockViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val receiptService: ReceiptService = ReceiptService()
) {
    val transferStockRepo = repositorySwitcher.transferStockRepository
    private val barangRepository = repositorySwitcher.barangRepository
    private val lokasiRepository = repositorySwitcher.lokasiRepository
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Main keeps
     * every state write on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var state by mutableStateOf(TransferStockState())
        private set

    /**
     * Loading starts on construction and finishes asynchronously, so the screen first shows
     * TransferStockState defaults until locations and a number arrive.
     */
    init {
        loadInitialData()
    }

    private fun loadInitialData() {
        scope.launch {
            // Load lokasi list
            try {
                val lokasiList = lokasiRepository.getLokasiList()
                // An empty location list is replaced by a single default entry, so the code below
                // always has at least one location.
                val fallbackLokasi = lokasiList.ifEmpty {
                    listOf(snr.keikopos.models.LokasiModel("DEFAULT-TK", "TK", "Toko"))
                }
                val lokasiKodeList = fallbackLokasi.map { it.kode }.ifEmpty { listOf("TK") }
                // If the session lokasi throws, "" is used, which matches no code and so falls
                // back to the first location.
                val defaultLokasi = try { sessionManager.lokasi } catch (e: Exception) { "" }
                // Example: codes [GD, TK] with session lokasi TK gives asal TK and tujuan GD. With
                // only [TK], tujuan also becomes TK, and saveTransfer rejects that until the user
                // changes one side.
                val lokasiAwal = if (lokasiKodeList.contains(defaultLokasi)) defaultLokasi else lokasiKodeList.first()
                val lokasiTujuan = lokasiKodeList.firstOrNull { it != lokasiAwal } ?: lokasiAwal
                state = state.copy(
                    availableLokasi = lokasiKodeList,
                    lokasiModels = fallbackLokasi,
                    lokasiAsal = lokasiAwal,
                    lokasiTujuan = lokasiTujuan
                )
            } catch (e: Exception) {
                notify("Gagal load lokasi: ${e.message}", ToastLevel.Danger)
            }

            // Generate No. Transfer
            try {
                val noTrx = IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK)
                // take(10) keeps the first ten characters of the timestamp string as the header
                // date.
                val today = DateTimeUtils.getCurrentDateTimeString().take(10)
                state = state.copy(noTrx = noTrx, tanggal = today)
            } catch (e: Exception) {
                notify("Gagal generate nomor: ${e.message}", ToastLevel.Warning)
            }
        }
    }

    /**
     * Every "+" is removed, not just a trailing one, so "AB+C+" becomes "ABC". kodeInputRefresh
     * grows on every edit, so the value changes even when the cleaned text equals the old one.
     */
    fun onKodeChange(value: String) {
        if (value.contains("+")) {
            val cleanValue = value.replace("+", "")
            state = state.copy(
                kodeInput = cleanValue,
                kodeInputRefresh = state.kodeInputRefresh + 1
            )
            return
        }

        state = state.copy(
            kodeInput = value,
            kodeInputRefresh = state.kodeInputRefresh + 1
        )
    }

    fun onQtyChange(value: String) {
        state = state.copy(qtyInput = value)
    }

    /**
     * With an item already looked up, Enter adds it to the cart. Otherwise Enter looks up the
     * typed code. It does nothing when both are empty.
     */
    fun onQtyEnter() {
        if (state.activeBarang != null) {
            addItemToCart()
        } else if (state.kodeInput.isNotBlank()) {
            addFromKodeInput()
        }
    }

    fun onLokasiAsalChange(value: String) {
        state = state.copy(lokasiAsal = value)
    }

    fun onLokasiTujuanChange(value: String) {
        state = state.copy(lokasiTujuan = value)
    }

    fun onKeteranganChange(value: String) {
        state = state.copy(keterangan = value)
    }

    fun openFindBarang() {
        state = state.copy(isFindBarangVisible = true)
    }

    fun closeFindBarang() {
        state = state.copy(isFindBarangVisible = false)
    }

    fun openScanner() {
        state = state.copy(isScannerVisible = true)
    }

    fun closeScanner() {
        state = state.copy(isScannerVisible = false)
    }

    /**
     * kodeInput must be set before addFromKodeInput runs, because that method reads the code from
     * state, not from a parameter.
     */
    fun onBarangSelectedFromModal(barang: snr.keikopos.models.v_BarangModel) {
        state = state.copy(kodeInput = barang.kode, isFindBarangVisible = false)
        addFromKodeInput()
    }

    fun onScannerResult(barcode: String) {
        state = state.copy(kodeInput = barcode, isScannerVisible = false)
        addFromKodeInput()
    }

    /**
     * This returns early until a lookup has set activeBarangDetail. The base unit gets conversion
     * 1. Another unit takes its multi-price qty, so a BOX of 12 gives konversi 12. An unknown unit
     * leaves state unchanged.
     */
    fun onSatuanChange(satuan: String) {
        val barangDetail = state.activeBarangDetail ?: return
        if (satuan == barangDetail.satuan) {
            state = state.copy(selectedSatuan = satuan, konversi = 1.0)
        } else {
            val mp = state.listMultiPrice.find { it.satuan == satuan }
            if (mp != null) {
                state = state.copy(selectedSatuan = satuan, konversi = mp.qty ?: 1.0)
            }
        }
    }

    fun addFromKodeInput() {
        val kode = state.kodeInput.trim()
        // The blank check runs before launching, so an empty code never reaches the repository.
        if (kode.isBlank()) {
            notify("Kode barang belum diisi", ToastLevel.Warning)
            return
        }

        scope.launch {
            try {
                // Gunakan lokasi asal untuk pencarian stok
                val lokasi = state.lokasiAsal
                // A code with no row at the source location stops the lookup with a warning and
                // leaves the previous active item in place.
                val vBarang = barangRepository.getVBarangByKodeAndLokasi(kode, lokasi)
                    ?: run {
                        notify("Barang tidak ditemukan", ToastLevel.Warning)
                        return@launch
                    }

                val baseBarang = barangRepository.getBarangByKode(kode)
                val multiPrices = if (baseBarang != null) {
                    val baseUnit = baseBarang.satuan ?: ""
                    val options = (baseBarang.multiPrices ?: emptyList()).toMutableList()
                    // The base unit is offered first, with conversion 1
                    if (baseUnit.isNotBlank() && options.none { it.satuan == baseUnit }) {
                        options.add(
                            0,
                            BarangMultiPriceModel("BASE-$kode", baseUnit, kode, 1.0, baseBarang.harga, baseBarang.harga, "")
                        )
                    }
                    options
                } else {
                    emptyList()
                }
                val hasSatuanOptions = multiPrices.size > 1
                val focusTarget = if (hasSatuanOptions) FocusTarget.Satuan else FocusTarget.Qty

                // Each lookup resets the unit to the product's own unit, konversi to 1 and qty to
                // "1", so a unit chosen for the previous product does not carry over.
                state = state.copy(
                    kodeInput = vBarang.kode,
                    activeBarang = vBarang,
                    activeBarangDetail = baseBarang,
                    listMultiPrice = multiPrices,
                    selectedSatuan = vBarang.satuan ?: "",
                    konversi = 1.0,
                    qtyInput = "1",
                    focusRequesterTarget = focusTarget
                )
            } catch (e: Exception) {
                notify("Error: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Needs a looked-up item. A quantity of zero or less is rejected before anything changes.
     */
    fun addItemToCart() {
        val barang = state.activeBarang ?: return
        val qty = state.qtyInput.toDoubleLocale()
        if (qty <= 0) {
            notify("Qty harus lebih dari 0", ToastLevel.Warning)
            return
        }

        // The stored quantity is in base units: 2 entered as BOX with konversi 12 becomes 24.
        val finalQty = qty * state.konversi
        val lokasiAsal = state.lokasiAsal
        val lokasiTujuan = state.lokasiTujuan
        val satuan = state.selectedSatuan.ifBlank { barang.satuan ?: "" }

        val currentList = state.cartItems.toMutableList()
        // Lines merge only when product, both locations and unit all match. The same product moved
        // to another destination gets its own line.
        val existingIndex = currentList.indexOfFirst {
            it.kodeBarang == barang.kode &&
                    it.lokasiAsal == lokasiAsal &&
                    it.lokasiTujuan == lokasiTujuan &&
                    it.satuan2 == satuan
        }

        if (existingIndex >= 0) {
            val exist = currentList[existingIndex]
            // On a merge the quantities add and hpp is refreshed from the latest lookup. Example:
            // 24 existing plus 12 new gives 36.
            currentList[existingIndex] = exist.copy(
                hpp = barang.hpp,
                qty = (exist.qty ?: 0.0) + finalQty
            )
        } else {
            // The id and noUrut come from the current cart size. saveTransfer renumbers them, so
            // gaps left by removals here do not matter.
            val newItem = TransferStockDetailModel(
                id = "${state.noTrx}-${currentList.size + 1}",
                noTrx = state.noTrx,
                noUrut = currentList.size + 1,
                tanggal = DateTimeUtils.getCurrentDateTimeString(),
                kodeBarang = barang.kode,
                namaBarang = barang.nama,
                hpp = barang.hpp,
                qty = finalQty,
                satuan = satuan,
                satuan2 = satuan,
                konversi = state.konversi,
                lokasiAsal = lokasiAsal,
                lokasiTujuan = lokasiTujuan
            )
            currentList.add(newItem)
        }

        // After adding, the lookup fields are cleared and focus returns to the code field, ready
        // for the next scan.
        state = state.copy(
            cartItems = currentList,
            kodeInput = "",
            kodeInputRefresh = state.kodeInputRefresh + 1,
            qtyInput = "1",
            activeBarang = null,
            activeBarangDetail = null,
            selectedSatuan = "",
            listMultiPrice = emptyList(),
            konversi = 1.0,
            focusRequesterTarget = FocusTarget.Kode
        )
    }

    /**
     * An index outside the cart is ignored. The remaining lines keep their old ids until
     * saveTransfer renumbers them.
     */
    fun removeCartItem(index: Int) {
        if (index !in state.cartItems.indices) return
        val currentList = state.cartItems.toMutableList()
        currentList.removeAt(index)
        state = state.copy(cartItems = currentList)
    }

    fun confirmDelete(index: Int) {
        state = state.copy(
            showConfirmDelete = true,
            deleteTargetIndex = index
        )
    }

    fun cancelDelete() {
        state = state.copy(
            showConfirmDelete = false,
            deleteTargetIndex = -1
        )
    }

    /**
     * The dialog closes and the target resets even when the stored index no longer points into the
     * cart.
     */
    fun executeDelete() {
        val index = state.deleteTargetIndex
        if (index in state.cartItems.indices) {
            removeCartItem(index)
        }
        state = state.copy(
            showConfirmDelete = false,
            deleteTargetIndex = -1
        )
    }

    fun saveTransfer() {
        // The checks run in this order. If both locations are blank they are equal, so the "must
        // differ" message appears before the blank check is reached.
        if (state.lokasiAsal == state.lokasiTujuan) {
            notify("Lokasi asal dan tujuan harus berbeda", ToastLevel.Warning)
            return
        }
        if (state.cartItems.isEmpty()) {
            notify("Belum ada barang yang ditambahkan", ToastLevel.Warning)
            return
        }

        if (state.lokasiAsal.isBlank() || state.lokasiTujuan.isBlank()) {
            notify("Pilih lokasi asal dan tujuan", ToastLevel.Warning)
            return
        }

        // isSaving is set before the coroutine starts. Both the success path and the failure path
        // clear it again.
        state = state.copy(isSaving = true)

        // The header id and noTrx are the current number. totalBarang sums base-unit quantities
        // and jumlahItem counts lines: lines of 24 and 5 give 29 and 2. A blank note is stored as
        // null.
        val head = TransferStockHeadModel(
            id = state.noTrx,
            noTrx = state.noTrx,
            tanggal = DateTimeUtils.getCurrentDateTimeString(),
            lokasiAsal = state.lokasiAsal,
            lokasiTujuan = state.lokasiTujuan,
            totalBarang = state.cartItems.sumOf { it.qty ?: 0.0 },
            jumlahItem = state.cartItems.size,
            keterangan = state.keterangan.takeIf { it.isNotBlank() },
            userId = sessionManager.userId
        )

        val details = state.cartItems.mapIndexed { index, item ->
            item.copy(
                id = "${state.noTrx}-${index + 1}",
                noTrx = state.noTrx,
                noUrut = index + 1,
                tanggal = head.tanggal
            )
        }

        // Saving comes before printing. If printing throws, the transfer is still reported as saved
        // with a warning, and the cart is cleared.
        scope.launch {
            try {
                transferStockRepo.saveTransaction(head, details)
                // The upload runs as its own coroutine in the scope, so printing and the state
                // reset do not wait for it.
                scope.launch { SaveTransferUploadTask(this@TransferStockViewModel)() }
                // A print failure is kept as a value instead of being thrown, so the outer catch
                // reports only save failures.
                val printError = try { printTransferReceipt(head, details); null } catch (e: Exception) { e }
                withContext(Dispatchers.Main) {
                    if (printError == null) {
                        notify("Transaksi transfer berhasil disimpan", ToastLevel.Success)
                    } else {
                        notify("Transaksi tersimpan, gagal cetak: ${printError.message}", ToastLevel.Warning)
                    }

                    // Generate transaction baru tanpa reset lokasi
                    val nextNo = IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK)
                    // lokasiAsal and lokasiTujuan are left out of this copy, so the next transfer
                    // keeps the same route.
                    state = state.copy(
                        noTrx = nextNo,
                        tanggal = DateTimeUtils.getCurrentDateTimeString().take(10),
                        cartItems = emptyList(),
                        keterangan = "",
                        kodeInput = "",
                        qtyInput = "1",
                        konversi = 1.0,
                        activeBarang = null,
                        activeBarangDetail = null,
                        selectedSatuan = "",
                        listMultiPrice = emptyList(),
                        isSaving = false,
                        focusRequesterTarget = FocusTarget.Kode
                    )
                }
            } catch (e: Exception) {
                notify("Gagal simpan: ${e.message}", ToastLevel.Danger)
                state = state.copy(isSaving = false)
            }
        }
    }

    /**
     * This clears the cart, note and inputs and gets a new number. It keeps the locations, date,
     * active item and conversion as they are.
     */
    fun newTransaction() {
        scope.launch {
            try {
                val nextNo = IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK)
                state = state.copy(
                    noTrx = nextNo,
                    cartItems = emptyList(),
                    keterangan = "",
                    kodeInput = "",
                    qtyInput = "1",
                    showSuccessModal = false
                )
            } catch (e: Exception) {
                notify("Gagal generate nomor", ToastLevel.Danger)
            }
        }
    }

    /**
     * A data-class state is compared by value, so clearing the message after it is shown lets the
     * same text raised again count as a new change.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun resetFocus() { state = state.copy(focusRequesterTarget = FocusTarget.None) }
    fun focusQty() { state = state.copy(focusRequesterTarget = FocusTarget.Qty) }

    // ── Riwayat ──────────────────────────────────────────────────────────────

    fun toggleHistory() {
        // History is fetched only when the panel opens. Closing it keeps the last list.
        val opening = !state.showHistory
        state = state.copy(showHistory = opening)
        if (opening) loadHistory()
    }

    fun loadHistory() {
        scope.launch {
            try {
                // A blank date becomes null, so that side of the range has no bound.
                val startDate = state.historyStartDate.takeIf { it.isNotBlank() }
                val endDate = state.historyEndDate.takeIf { it.isNotBlank() }
                // Only the first page of up to 100 rows is requested. A null result shows an empty
                // list.
                val result = transferStockRepo.getRecentHistory(
                    query = state.historySearchQuery,
                    page = 1,
                    pageSize = 100,
                    fromDate = startDate,
                    toDate = endDate
                )
                state = state.copy(historyList = result?.items ?: emptyList())
            } catch (e: Exception) {
                notify("Gagal load riwayat: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Every change to the query starts a new load.
     */
    fun onHistorySearchQueryChange(query: String) {
        state = state.copy(historySearchQuery = query)
        loadHistory()
    }

    /**
     * A display label is turned into a filter and then a concrete from/to range, which is stored
     * with the label before reloading.
     */
    fun onHistoryDateFilterChange(filter: String) {
        val dateFilter = mapLabelToDateFilter(filter)
        val range = resolveDateRange(dateFilter)
        state = state.copy(
            historyDateFilter = filter,
            historyStartDate = range.from,
            historyEndDate = range.to
        )
        loadHistory()
    }

    /**
     * Works as a toggle over a cache keyed by noTrx. Collapsing drops the entry, and expanding
     * fetches the details and stores them under that key.
     */
    fun onHistoryExpand(noTrx: String) {
        val current = state.historyDetails
        if (current.containsKey(noTrx)) {
            state = state.copy(historyDetails = current - noTrx)
        } else {
            scope.launch {
                try {
                    val details = transferStockRepo.getDetails(noTrx)
                    state = state.copy(historyDetails = current + (noTrx to details))
                } catch (e: Exception) {
                    notify("Gagal load detail: ${e.message}", ToastLevel.Danger)
                }
            }
        }
    }

    fun confirmDeleteHistory(item: TransferStockHeadModel) {
        state = state.copy(
            deleteHistoryTarget = item,
            showConfirmDeleteHistory = true
        )
    }

    fun cancelDeleteHistory() {
        state = state.copy(
            showConfirmDeleteHistory = false,
            deleteHistoryTarget = null
        )
    }

    /**
     * The dialog closes only after a successful delete. On failure it stays open with its target,
     * so the user can retry.
     */
    fun executeDeleteHistory() {
        val target = state.deleteHistoryTarget ?: return
        scope.launch {
            try {
                transferStockRepo.deleteTransaction(target.id)
                notify("Transaksi ${target.noTrx} dihapus", ToastLevel.Success)
                state = state.copy(showConfirmDeleteHistory = false, deleteHistoryTarget = null)
                loadHistory()
            } catch (e: Exception) {
                notify("Gagal hapus: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Restoring runs without a confirmation step and reloads the list afterwards.
     */
    fun undeleteHistory(item: TransferStockHeadModel) {
        scope.launch {
            try {
                transferStockRepo.undeleteTransaction(item.id)
                notify("Transaksi ${item.noTrx} dipulihkan", ToastLevel.Success)
                loadHistory()
            } catch (e: Exception) {
                notify("Gagal pulihkan: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Details are fetched again by noTrx and printed with isReprint set, so the receipt can mark
     * itself as a copy.
     */
    fun reprintHistory(item: TransferStockHeadModel) {
        scope.launch {
            try {
                val details = transferStockRepo.getDetails(item.noTrx)
                printTransferReceipt(item, details, isReprint = true)
                notify("Nota berhasil dicetak ulang", ToastLevel.Success)
            } catch (e: Exception) {
                notify("Gagal cetak: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Builds the receipt from the header and lines. The two positional 0.0 arguments fill the
     * receipt item's remaining numeric fields, a missing location prints as "?", and numbering
     * follows list order starting at 1.
     */
    private fun printTransferReceipt(
        head: TransferStockHeadModel,
        details: List<TransferStockDetailModel>,
        isReprint: Boolean = false
    ) {
        val data = snr.keikopos.models.ReceiptData(
            format = sessionManager.printerFormat,
            noTrx = head.noTrx,
            title = "Transfer ${head.lokasiAsal ?: "?"} → ${head.lokasiTujuan ?: "?"}",
            items = details.mapIndexed { idx, d ->
                snr.keikopos.models.ReceiptItem(
                    no = idx + 1,
                    kodeBarang = d.kodeBarang ?: "",
                    namaBarang = d.namaBarang ?: "",
                    qty = d.qty ?: 0.0,
                    satuan = d.satuan ?: "",
                    0.0,
                    0.0
                )
            },
            kasir = sessionManager.userName ?: "",
            storeName = sessionManager.storeName,
            storeAddress = sessionManager.storeAddress,
            storePhone = sessionManager.storePhone,
            tanggal = head.tanggal ?: "",
            isReprint = isReprint,
            keterangan = head.keterangan
        )
        receiptService.printReceipt(data)
    }

    /**
     * Loads a saved transfer into the editor with its own number, locations, note and lines, then
     * closes the history panel. A later saveTransfer builds its header with that number.
     */
    fun editHistory(item: TransferStockHeadModel) {
        scope.launch {
            try {
                val details = transferStockRepo.getDetails(item.noTrx)
                state = state.copy(
                    noTrx = item.noTrx,
                    tanggal = item.tanggal ?: "",
                    lokasiAsal = item.lokasiAsal ?: "",
                    lokasiTujuan = item.lokasiTujuan ?: "",
                    keterangan = item.keterangan ?: "",
                    cartItems = details,
                    isSaving = false,
                    showSuccessModal = false,
                    showHistory = false
                )
            } catch (e: Exception) {
                notify("Gagal load data: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Cancels every running and future launch in the scope. The owner calls this when the screen
     * is disposed, and the view model is not used after that.
     */
    fun clear() {
        scope.cancel()
    }

    /**
     * This only sets the toast fields. The UI shows the message and calls consumeToast.
     */
    private fun notify(message: String, level: ToastLevel) {
        state = state.copy(
            toastMessage = message,
            toastLevel = level
        )
    }
}
