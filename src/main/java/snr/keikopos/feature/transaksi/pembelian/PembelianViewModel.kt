package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.SupervisorAuth
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Purchase from a supplier: the form (header, cart, payment) and the history. The item and
 * cart actions are the extension functions of PembelianAction.kt. Writes go to the local
 * database; outside STAND_ALONE a saved purchase is uploaded at once.
 */
class PembelianViewModel(
    private val switcher: RepositorySwitcher,
    val sessionManager: SessionManager,
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    val barangRepository = switcher.barangRepository
    val barangMultiPriceRepository = switcher.barangMultiPriceRepository
    val beliRepository = switcher.beliRepository
    private val lokasiRepository = switcher.lokasiRepository

    var state by mutableStateOf(PembelianState())

    /** Banks of the EDC machines, offered for a non-cash payment. */
    var availableBanks by mutableStateOf(emptyList<String>())
        private set

    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

    init {
        loadInitialData()
        newTransaction()
    }

    private fun loadInitialData() {
        scope.launch {
            try {
                val lokasiList = lokasiRepository.getLokasiList().ifEmpty { listOf(LokasiModel("DEFAULT-TK", "TK", "Toko")) }
                val sessionLokasi = sessionManager.lokasi
                state = state.copy(
                    listLokasi = lokasiList,
                    selectedLokasi = if (lokasiList.any { it.kode == sessionLokasi }) sessionLokasi else lokasiList.first().kode
                )
                availableBanks = switcher.edcRepository.getBankList()
            } catch (e: Exception) {
                notify("Gagal load data: ${e.message}", ToastLevel.Danger)
            }
        }
        loadSuppliers()
    }

    private fun loadSuppliers() {
        scope.launch {
            try {
                val suppliers = switcher.supplierRepository.getSupplierList()
                state = state.copy(listSupplier = suppliers)
            } catch (e: Exception) {
                notify("Gagal load supplier: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** A fresh form: a new number, no supplier, an empty cart and no payment. */
    fun newTransaction() {
        state = state.copy(
            beliHead = BeliHeadModel(
                id = UUID.randomUUID().toString(),
                noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN),
                tanggal = DateTimeUtils.getCurrentDateTimeString(),
                discAkhir = 0.0,
                tunai = 0.0,
                nonTunai = 0.0
            ),
            cartItems = emptyList(),
            isCardPayment = false,
            inputJatuhTempoDays = 0,
            pendingBarangUpdates = emptyList(),
            pendingBarangMultiPriceUpdates = emptyList(),
            isEditItemVisible = false,
            editItemIndex = -1
        )
        resetInput()
    }

    /** Clears the item entry row. */
    fun resetInput() {
        state = state.copy(
            selectedBarang = null, inputKodeBrg = "", inputQty = 1.0, inputHPP = 0.0, inputDiscount = 0.0,
            initialHPP = 0.0, listMultiPrice = emptyList(), konversi = 1.0, satuan2 = null
        )
    }

    fun onEvent(event: PembelianEvent) {
        when (event) {
            is PembelianEvent.OnBarcodeScanned -> {
                onKodeInputChange(event.barcode)
                checkBarang()
            }
            is PembelianEvent.OnBeliDetExkBsjChange -> onHPPChange(event.value)
            is PembelianEvent.OnBeliHeadPpnNomChange -> onHPPChange(event.value)
            PembelianEvent.OnReloadTime -> {
                state = state.copy(beliHead = state.beliHead.copy(tanggal = DateTimeUtils.getCurrentDateTimeString()))
                loadInitialData()
            }
            PembelianEvent.OnResetAll -> newTransaction()
            PembelianEvent.OnSimpanClick -> saveTransaction()
        }
    }

    // ── Form ─────────────────────────────────────────────────────────────────

    fun toggleView() {
        state = state.copy(showList = !state.showList)
        if (state.showList) loadHistory()
    }

    fun updateFocusTarget(target: PembelianState.FocusTarget?) {
        state = state.copy(focusRequesterTarget = target)
    }

    fun resetFocus() {
        state = state.copy(focusRequesterTarget = PembelianState.FocusTarget.None)
    }

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun dismissBarcodePrompt() = resetBarcodeAfterSave()

    fun onKodeInputChange(value: String) {
        state = state.copy(inputKodeBrg = value)
    }

    fun onLokasiChange(value: String) {
        state = state.copy(selectedLokasi = value)
    }

    fun onBankChange(bank: String) {
        state = state.copy(beliHead = state.beliHead.copy(bank = bank))
    }

    /** Non-cash pays what cash leaves open; back to cash drops the non-cash part and its bank. */
    fun toggleCardPayment(isCard: Boolean) {
        val head = state.beliHead
        state = state.copy(
            isCardPayment = isCard,
            beliHead = if (isCard) head.copy(nonTunai = (state.totalBayar - (head.tunai ?: 0.0)).coerceAtLeast(0.0))
            else head.copy(nonTunai = 0.0, bank = null)
        )
    }

    // ── Cart line editor ─────────────────────────────────────────────────────

    fun onEditQtyChange(value: String) {
        state = state.copy(editQtyInput = value)
    }

    fun onEditHPPChange(value: String) {
        state = state.copy(editHPPInput = value)
    }

    fun onEditDiscountChange(value: String) {
        state = state.copy(editDiscountInput = value)
    }

    /** The cost field follows the unit: the line's cost per base unit times the new unit's size. */
    fun onEditSatuanChange(satuan: String) {
        val line = state.cartItems.getOrNull(state.editItemIndex)
        val konversi = state.listMultiPrice.find { it.satuan == satuan }?.qty
            ?: if (satuan == state.selectedBarang?.satuan || satuan == line?.satuan) 1.0 else null
        state = state.copy(
            editSatuanInput = satuan,
            editHPPInput = if (line != null && konversi != null) formatInputNumber((line.hpp ?: 0.0) * konversi) else state.editHPPInput
        )
    }

    fun onEditLokasiChange(value: String) {
        state = state.copy(editLokasiInput = value)
    }

    fun closeEditItem() {
        state = state.copy(isEditItemVisible = false, editItemIndex = -1)
        resetInput()
    }

    // ── Save ─────────────────────────────────────────────────────────────────

    /**
     * Saves the purchase. What is not paid in cash or non-cash becomes a debt to the supplier, due
     * [PembelianState.inputJatuhTempoDays] days after the purchase date.
     */
    fun saveTransaction() {
        if (state.isSaving) return
        val snapshot = state
        val head = snapshot.beliHead
        when {
            head.supplier.isNullOrBlank() -> return notify("Pilih supplier terlebih dahulu", ToastLevel.Warning)
            snapshot.cartItems.isEmpty() -> return notify("Belum ada barang yang ditambahkan", ToastLevel.Warning)
            (head.nonTunai ?: 0.0) > 0 && head.bank.isNullOrBlank() -> return notify("Pilih bank untuk pembayaran non-tunai", ToastLevel.Warning)
        }
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                val tanggal = head.tanggal ?: DateTimeUtils.getCurrentDateTimeString()
                val kredit = snapshot.sisa.coerceAtLeast(0.0)
                val savedHead = head.copy(
                    tanggal = tanggal,
                    userId = sessionManager.userId,
                    total = snapshot.totalBayar,
                    kredit = kredit,
                    jatuhTempo = if (kredit > 0) dueDate(tanggal, snapshot.inputJatuhTempoDays) else null,
                    bank = if ((head.nonTunai ?: 0.0) > 0) head.bank else null
                )
                val details = snapshot.cartItems.mapIndexed { i, d -> d.copy(noTrx = head.noTrx, noUrut = i + 1, transDate = tanggal) }
                beliRepository.saveTransaction(savedHead, details, snapshot.pendingBarangUpdates, snapshot.pendingBarangMultiPriceUpdates)
                saveTransactionSync()
                newTransaction()
                state = state.copy(
                    isSaving = false,
                    toastMessage = "Transaksi ${head.noTrx} berhasil disimpan",
                    toastLevel = ToastLevel.Success,
                    lastSavedItems = details,
                    showBarcodeAfterSave = true
                )
                loadSuppliers()
            } catch (e: Exception) {
                state = state.copy(isSaving = false, toastMessage = "Gagal menyimpan: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    // ── History ──────────────────────────────────────────────────────────────

    fun loadHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                val range = resolveDateRange(
                    mapLabelToDateFilter(state.historyDateFilter),
                    customFrom = state.historyStartDate,
                    customTo = state.historyEndDate
                )
                val result = beliRepository.getHistory(state.searchTerm, state.currentPage, HISTORY_PAGE_SIZE, range.from, range.to)
                val (total, bayar, sisa) = beliRepository.getHistoryTotals(state.searchTerm, range.from, range.to)
                state = state.copy(historyResult = result, totalSum = total, bayarSum = bayar, sisaSum = sisa, isLoading = false)
            } catch (e: Exception) {
                state = state.copy(isLoading = false, toastMessage = "Gagal memuat histori: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /** Fetches what other devices saved, then reloads the history. */
    fun syncHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                beliRepository.downloadDeltas()
            } catch (e: Exception) {
                notify("Gagal sinkron: ${e.message}", ToastLevel.Warning)
            }
            loadHistory()
        }
    }

    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value, currentPage = 1)
        loadHistory()
    }

    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }

    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    /** Loads the lines of [item] for its expanded row. */
    fun openDetail(item: BeliHeadModel) {
        scope.launch {
            try {
                val details = beliRepository.getDetails(item.noTrx)
                state = state.copy(
                    selectedDetail = item,
                    listDetailItems = details,
                    historyDetails = state.historyDetails + (item.noTrx to details)
                )
            } catch (e: Exception) {
                notify("Gagal load detail: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** Opens a saved purchase in the form; saving it again replaces it. */
    fun editHistory(item: BeliHeadModel) {
        if (item.isDeleted) return notify("Transaksi ${item.noTrx} sudah dihapus", ToastLevel.Warning)
        auth.check {
            scope.launch {
                try {
                    val details = beliRepository.getDetails(item.noTrx)
                    state = state.copy(
                        beliHead = item,
                        cartItems = details,
                        showList = false,
                        isCardPayment = (item.nonTunai ?: 0.0) > 0,
                        inputJatuhTempoDays = item.jatuhTempo?.let { dueDays(item.tanggal, it) } ?: 0,
                        pendingBarangUpdates = emptyList(),
                        pendingBarangMultiPriceUpdates = emptyList()
                    )
                    resetInput()
                } catch (e: Exception) {
                    notify("Gagal load detail: ${e.message}", ToastLevel.Danger)
                }
            }
        }
    }

    fun deleteHistory(item: BeliHeadModel) {
        auth.check {
            scope.launch {
                state = state.copy(isLoading = true)
                deleteHistoryTransaction(item)
                loadSuppliers()
            }
        }
    }

    fun undeleteHistory(item: BeliHeadModel) {
        auth.check {
            scope.launch {
                state = state.copy(isLoading = true)
                undeleteHistoryTransaction(item)
                loadSuppliers()
            }
        }
    }

    // ── Supervisor authorisation ─────────────────────────────────────────────

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    private fun notify(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    private companion object {
        const val HISTORY_PAGE_SIZE = 50
    }
}

/** The due date ("yyyy-MM-dd") [days] days after the purchase date [tanggal] ("yyyy-MM-dd …"). */
internal fun dueDate(tanggal: String, days: Int): String = LocalDate.parse(tanggal.take(10)).plusDays(days.toLong()).toString()

/** Days from the purchase date [tanggal] to the due date [jatuhTempo]; 0 when either is missing. */
internal fun dueDays(tanggal: String?, jatuhTempo: String): Int = runCatching {
    ChronoUnit.DAYS.between(LocalDate.parse(tanggal.orEmpty().take(10)), LocalDate.parse(jatuhTempo.take(10))).toInt()
}.getOrDefault(0)
