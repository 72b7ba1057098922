package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.shared.supervisorUsers
import snr.keikopos.feature.transaksi.SupervisorAuth
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.getTimeNow
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import java.util.UUID

/**
 * The sale at the register: the cart, the customer, the payment, pending sales, the history and
 * voids. Work goes through the repositories of [switcher] (local first); a finished sale is
 * uploaded at once where the mode allows. The history and PPOB parts are in PenjualanAction.kt,
 * saving and printing in PenjualanTransactionLogic.kt.
 */
class PenjualanViewModel(
    private val switcher: RepositorySwitcher,
    val sessionManager: SessionManager,
    internal val receiptService: ReceiptService,
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    appSettings: AppSettingService = AppSettingService(),
) {
    var state by mutableStateOf(PenjualanState())

    val jualRepository: JualRepository get() = switcher.jualRepository
    internal val barangRepository get() = switcher.barangRepository
    internal val customerRepository get() = switcher.customerRepository
    internal val mopulRepository get() = switcher.mopulPrepaidRepository
    internal val isOnline get() = switcher.repoContext.isOnline

    /** The last receipt sent to the printer. */
    internal var lastReceipt: ReceiptData? = null

    /** The history and pending-list loads under way; a new filter cancels the older one. */
    internal var historyJob: Job? = null
    private var pendingListJob: Job? = null

    /** Runs once a supervisor has authorised, with the supervisor's name. */
    private var pendingSupervisorAction: ((String) -> Unit)? = null

    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

    init {
        state = state.copy(
            noTrx = IdGenerator.generateTrxNo(TransactionType.PENJUALAN),
            selectedLokasi = sessionManager.lokasi,
            availableLokasi = listOf(sessionManager.lokasi),
            autoQty = sessionManager.autoQty,
            autoDisc = sessionManager.autoDisc,
            manualPrice = sessionManager.manualPrice,
            isPpobExpanded = sessionManager.isPpobExpanded,
            isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded,
            ppnRate = ppnRateOf(appSettings.getItem("ppn_flag")),
            availableServices = PPOB_SERVICES,
            focusRequesterTarget = PenjualanState.FocusTarget.Kode
        )
        scope.launch {
            val lokasi = runCatching { switcher.lokasiRepository.getLokasiList().map { it.kode } }.getOrDefault(emptyList())
            val banks = runCatching { switcher.edcRepository.getBankList() }.getOrDefault(emptyList())
            state = state.copy(
                availableLokasi = (lokasi + state.selectedLokasi).distinct(),
                availableBanks = banks,
                selectedBank = state.selectedBank.ifBlank { banks.firstOrNull().orEmpty() }
            )
        }
    }

    // ── Messages and focus ────────────────────────────────────────────────────

    fun notify(message: String, level: ToastLevel = ToastLevel.Info) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun updateFocusTarget(target: PenjualanState.FocusTarget) {
        state = state.copy(focusRequesterTarget = target)
    }

    fun consumeFocus() {
        state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.None)
    }

    /** Records which field has the focus now (the key handler acts on it). */
    fun onFocusChanged(target: PenjualanState.FocusTarget) {
        state = state.copy(activeFocus = target)
    }

    // ── Item entry ────────────────────────────────────────────────────────────

    fun onKodeInputChange(value: String) {
        state = state.copy(kodeInput = value)
    }

    fun onQtyInputChange(value: String) {
        state = state.copy(qtyInput = value)
    }

    fun onHargaInputChange(value: String) {
        state = state.copy(hargaInput = value)
    }

    fun onItemDiscInputChange(value: String) {
        state = state.copy(itemDiscInput = value)
    }

    /** Chooses the unit of the item being entered, with its price. */
    fun onSatuanSelected(satuan: String) {
        val barang = state.activeBarang ?: return
        val unit = state.availableSatuan.firstOrNull { it.satuan == satuan }
        state = state.copy(
            selectedSatuan = satuan,
            activeKonversi = unit?.qty ?: 1.0,
            hargaInput = formatInputNumber(priceFor(barang, unit))
        )
    }

    /** Looks the typed code up as an item code, then as a unit barcode. */
    fun addFromKodeInput() = lookUpKode(state.kodeInput.trim(), state.autoQty)

    /** A scanned code goes in as one piece, whatever autoQty says. */
    fun processBarcodeScan(code: String) {
        state = state.copy(kodeInput = code)
        lookUpKode(code.trim(), addNow = true)
    }

    private fun lookUpKode(kode: String, addNow: Boolean) {
        if (kode.isEmpty()) {
            notify("Kode tidak boleh kosong", ToastLevel.Warning)
            return
        }
        state = state.copy(isScanProcessing = true)
        scope.launch {
            val found = runCatching { findBarang(kode) }.getOrNull()
            state = state.copy(isScanProcessing = false)
            if (found == null) {
                notify("Barang tidak ditemukan", ToastLevel.Warning)
                state = state.copy(kodeInput = "", kodeInputRefresh = state.kodeInputRefresh + 1, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
            } else {
                selectBarang(found.first, found.second, addNow)
            }
        }
    }

    fun openFindBarang() {
        state = state.copy(isFindBarangVisible = true)
    }

    fun closeFindBarang() {
        state = state.copy(isFindBarangVisible = false)
    }

    /** An item picked in the search: loaded with its prices at the sale's location. */
    fun onBarangSelectedFromModal(barang: v_BarangModel) {
        state = state.copy(isFindBarangVisible = false)
        scope.launch {
            val full = barangRepository.getVBarangByKodeAndLokasi(barang.kode, state.selectedLokasi) ?: barang
            selectBarang(full, null, state.autoQty)
        }
    }

    /** Puts [barang] (in [unit], or its base unit) in the entry fields; with [addNow] it goes in at once. */
    private fun selectBarang(barang: v_BarangModel, unit: BarangMultiPriceModel?, addNow: Boolean) {
        state = state.copy(
            activeBarang = barang,
            activeKonversi = unit?.qty ?: 1.0,
            availableSatuan = unitsOf(barang),
            selectedSatuan = unit?.satuan ?: barang.satuan.orEmpty(),
            hargaInput = formatInputNumber(priceFor(barang, unit)),
            kodeInput = barang.kode,
            itemDiscInput = "0"
        )
        if (addNow) addItemToCart() else updateFocusTarget(PenjualanState.FocusTarget.Qty)
    }

    /** The units of [barang]: its base unit, then its other units. */
    private fun unitsOf(barang: v_BarangModel) =
        (listOf(BarangMultiPriceModel(satuan = barang.satuan, kodeBarang = barang.kode, qty = 1.0, harga = barang.harga)) + barang.multiPrices.orEmpty())
            .distinctBy { it.satuan }

    /** The item of [kode] (by code, else by a unit's barcode) and the unit the barcode names. */
    private suspend fun findBarang(kode: String): Pair<v_BarangModel, BarangMultiPriceModel?>? {
        barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)?.takeIf { it.isDeleted == 0 }?.let { return it to null }
        val unit = switcher.barangMultiPriceRepository.getByBarcode(kode) ?: return null
        val barang = barangRepository.getVBarangByKodeAndLokasi(unit.kodeBarang ?: return null, state.selectedLokasi)
            ?.takeIf { it.isDeleted == 0 } ?: return null
        return barang to unit
    }

    /** The price of one [unit] (null: the base unit) of [barang] for the customer's price type. */
    internal fun priceFor(barang: v_BarangModel, unit: BarangMultiPriceModel?): Double =
        unitPrice(barang, unit, state.customerTipeHarga)

    /** Adds the item in the entry fields to the cart (on top); a discount over the cashier's limit asks for a supervisor. */
    fun addItemToCart() {
        val barang = state.activeBarang ?: run {
            if (state.kodeInput.isNotBlank()) addFromKodeInput()
            return
        }
        val qty = state.qtyInput.toDoubleLocale()
        if (qty <= 0.0) {
            notify("Qty harus lebih dari 0", ToastLevel.Warning)
            return
        }
        val unit = state.availableSatuan.firstOrNull { it.satuan == state.selectedSatuan }?.takeIf { it.satuan != barang.satuan }
        val listPrice = priceFor(barang, unit)
        val harga = if (state.manualPrice) state.hargaInput.toDoubleLocale() else listPrice
        val disc = state.itemDiscInput.toDoubleLocale()
        val line = JualDetailModel(
            id = UUID.randomUUID().toString(),
            kodeBarang = barang.kode, namaBarang = barang.nama,
            satuan = state.selectedSatuan.ifBlank { barang.satuan }, satuan2 = barang.satuan,
            qty = qty, konversi = state.activeKonversi ?: 1.0, harga = harga, hpp = barang.hpp,
            SubTotal = qty * harga, SubDiscount = disc, Bkp = barang.bkp ?: 0, kodeLokasi = state.selectedLokasi
        )
        withDiscountCheck(line, listPrice) { approved, _ ->
            state = state.copy(cartItems = mergeIntoCart(state.cartItems, approved))
            clearInputFields()
        }
    }

    /** Empties the entry fields and puts the focus back on the code. */
    fun clearInputFields() {
        state = state.copy(
            kodeInput = "", kodeInputRefresh = state.kodeInputRefresh + 1, qtyInput = "1", hargaInput = "",
            itemDiscInput = "0", activeBarang = null, activeKonversi = null, availableSatuan = emptyList(),
            selectedSatuan = "", focusRequesterTarget = PenjualanState.FocusTarget.Kode
        )
    }

    /**
     * Runs [apply] with [line] when its discount (including a price under [listPrice]) is within
     * [PenjualanState.maxDiscountUser] percent or the user may edit; otherwise asks for the
     * supervisor PIN first and records the override.
     */
    internal fun withDiscountCheck(line: JualDetailModel, listPrice: Double, apply: (JualDetailModel, String?) -> Unit) {
        val percent = discountPercent(listPrice, line.harga, line.qty, line.SubDiscount ?: 0.0)
        if (percent <= state.maxDiscountUser || hasEditingRight()) {
            apply(line, null)
            return
        }
        askSupervisorPin("DISCOUNT") { by ->
            apply(line, by)
            val noTrx = state.noTrx
            scope.launch {
                jualRepository.logDiscountOverride(
                    noTrx, line.kodeBarang, listPrice, line.harga, line.SubDiscount ?: 0.0, sessionManager.userId, by, getTimeNow()
                )
            }
        }
    }

    // ── Editing a line ────────────────────────────────────────────────────────

    /** "+" / F3: edits the line on top of the cart. */
    fun openEditTopItem() {
        if (state.cartItems.isEmpty()) notify("Keranjang Kosong", ToastLevel.Warning) else openEditItem(0)
    }

    fun openEditItem(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        state = state.copy(
            isEditItemVisible = true, editItemIndex = index,
            editQtyInput = formatInputNumber(item.qty), editHargaInput = formatInputNumber(item.harga),
            editDiscountInput = formatInputNumber(item.SubDiscount ?: 0.0), editSatuanInput = item.satuan.orEmpty(),
            editLokasiInput = item.kodeLokasi ?: state.selectedLokasi
        )
        scope.launch {
            val barang = item.kodeBarang?.let { barangRepository.getVBarangByKode(it) } ?: return@launch
            state = state.copy(availableSatuan = unitsOf(barang))
        }
    }

    fun onEditQtyChange(value: String) {
        state = state.copy(editQtyInput = value)
    }

    fun onEditHargaChange(value: String) {
        state = state.copy(editHargaInput = value)
    }

    fun onEditDiscountChange(value: String) {
        state = state.copy(editDiscountInput = value)
    }

    /** Another unit: its price comes with it. */
    fun onEditSatuanChange(value: String) {
        state = state.copy(editSatuanInput = value)
        val item = state.cartItems.getOrNull(state.editItemIndex) ?: return
        scope.launch {
            val barang = item.kodeBarang?.let { barangRepository.getVBarangByKode(it) } ?: return@launch
            val unit = state.availableSatuan.firstOrNull { it.satuan == value }?.takeIf { it.satuan != barang.satuan }
            state = state.copy(editHargaInput = formatInputNumber(priceFor(barang, unit)))
        }
    }

    fun onEditLokasiChange(value: String) {
        state = state.copy(editLokasiInput = value)
    }

    fun saveEditItem() {
        val index = state.editItemIndex
        val item = state.cartItems.getOrNull(index) ?: return closeEditItem()
        val qty = state.editQtyInput.toDoubleLocale()
        if (qty <= 0.0) {
            notify("Qty harus lebih dari 0", ToastLevel.Warning)
            return
        }
        val harga = state.editHargaInput.toDoubleLocale()
        val satuan = state.editSatuanInput.ifBlank { item.satuan.orEmpty() }
        val unit = state.availableSatuan.firstOrNull { it.satuan == satuan }
        val edited = item.copy(
            qty = qty, harga = harga, satuan = satuan, konversi = unit?.qty ?: item.konversi,
            SubTotal = qty * harga, SubDiscount = state.editDiscountInput.toDoubleLocale(),
            kodeLokasi = state.editLokasiInput.ifBlank { item.kodeLokasi }
        )
        scope.launch {
            val barang = item.kodeBarang?.let { barangRepository.getVBarangByKode(it) }
            val listPrice = barang?.let { priceFor(it, unit?.takeIf { u -> u.satuan != it.satuan }) } ?: item.harga
            withDiscountCheck(edited, listPrice) { approved, _ ->
                state = state.copy(
                    cartItems = state.cartItems.toMutableList().also { if (index in it.indices) it[index] = approved },
                    isEditItemVisible = false, editItemIndex = -1, focusRequesterTarget = PenjualanState.FocusTarget.Kode
                )
            }
        }
    }

    fun closeEditItem() {
        state = state.copy(isEditItemVisible = false, editItemIndex = -1, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
    }

    /** Removing a line is a void of that line: it asks for the reason first. */
    fun removeCartItem(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        openVoid("ITEM", state.noTrx, listOf(item), index)
    }

    // ── Customer ──────────────────────────────────────────────────────────────

    fun onCustomerKodeChange(value: String) {
        state = state.copy(customerKode = value)
    }

    /** The typed customer code (or phone number); blank goes back to UMUM. */
    fun addCustomerFromKodeInput() {
        val kode = state.customerKode.trim()
        if (kode.isEmpty() || kode == "000") {
            setCustomer(null)
            return
        }
        scope.launch {
            val customer = customerRepository.getCustomerByKode(kode)
            if (customer == null) notify("Customer tidak ditemukan", ToastLevel.Warning) else setCustomer(customer)
        }
    }

    fun processCustomerBarcodeScan(code: String) {
        onCustomerKodeChange(code)
        addCustomerFromKodeInput()
    }

    fun openFindCustomer() {
        state = state.copy(isFindCustomerVisible = true)
    }

    fun closeFindCustomer() {
        state = state.copy(isFindCustomerVisible = false)
    }

    fun addSelectedCustomer(customer: CustomerModel) {
        state = state.copy(isFindCustomerVisible = false)
        setCustomer(customer)
    }

    internal fun setCustomer(customer: CustomerModel?) {
        state = state.copy(
            customerKode = customer?.kode ?: "000",
            customerNama = customer?.nama ?: "UMUM",
            customerSaldo = customer?.saldo ?: 0.0,
            customerModel = customer,
            customerTipeHarga = customer?.tipeHarga,
            focusRequesterTarget = PenjualanState.FocusTarget.Kode
        )
    }

    fun openAddCustomer() {
        state = state.copy(isAddCustomerVisible = true, isFindCustomerVisible = false, newCustomerName = "", newCustomerPhone = "")
    }

    fun closeAddCustomer() {
        state = state.copy(isAddCustomerVisible = false)
    }

    fun onNewCustomerNameChange(value: String) {
        state = state.copy(newCustomerName = value)
    }

    fun onNewCustomerPhoneChange(value: String) {
        state = state.copy(newCustomerPhone = value)
    }

    /** Saves a new customer from the sheet and makes it the sale's customer. */
    fun saveNewCustomer() {
        val nama = state.newCustomerName.trim()
        if (nama.isEmpty()) {
            notify("Nama tidak boleh kosong", ToastLevel.Warning)
            return
        }
        val customer = CustomerModel(
            id = UUID.randomUUID().toString(), kode = "C" + IdGenerator.generateTrxNo(TransactionType.PENJUALAN).filter { it.isDigit() }.drop(2),
            nama = nama, telepon = state.newCustomerPhone.trim(), registered = getTimeNow(), userId = sessionManager.userId
        )
        scope.launch {
            customerRepository.saveCustomer(customer)
            state = state.copy(isAddCustomerVisible = false)
            setCustomer(customer)
            notify("Customer ${customer.nama} disimpan", ToastLevel.Success)
        }
    }

    // ── Payment ───────────────────────────────────────────────────────────────

    fun onCashInputChange(value: String) {
        state = state.copy(cashInput = value)
    }

    fun onCardInputChange(value: String) {
        state = state.copy(cardInput = value)
    }

    fun onDiscAkhirChange(value: String) {
        state = state.copy(discAkhirInput = value)
    }

    fun onBankChange(value: String) {
        state = state.copy(selectedBank = value)
    }

    fun onNomorKartuChange(value: String) {
        state = state.copy(nomorKartu = value)
    }

    /** Card (EDC) payment on or off; off clears the card amount. */
    fun onCardPaymentChange(enabled: Boolean) {
        state = state.copy(isCardPayment = enabled, cardInput = if (enabled) state.cardInput else "0")
    }

    /**
     * Enter on Pending / Simpan / Cetak, F10: [isUnfinished] asks to keep the cart as pending;
     * otherwise the sale is paid and saved, printed when [autoPrint].
     */
    fun savePendingTransaction(isUnfinished: Boolean = true, autoPrint: Boolean = false) {
        if (state.cartItems.isEmpty()) {
            notify("Keranjang Kosong", ToastLevel.Warning)
            return
        }
        if (isUnfinished) {
            state = state.copy(isPendingSaveVisible = true)
            return
        }
        pendingAutoPrint = autoPrint
        if (state.kembali < 0.0) {
            state = state.copy(showUnderpaidConfirmation = true)
            return
        }
        finishSale(autoPrint, 0.0)
    }

    private var pendingAutoPrint = false

    /** Underpaid "Ya": the rest goes on the card. */
    fun handleUnderpaidYes() {
        val cash = state.cashInput.toDoubleLocale()
        state = state.copy(
            showUnderpaidConfirmation = false, isCardPayment = true,
            cardInput = formatInputNumber((state.totalBayar - cash).coerceAtLeast(0.0)),
            focusRequesterTarget = PenjualanState.FocusTarget.Card
        )
    }

    /** Underpaid "Lanjut Simpan": the rest becomes the customer's receivable (a credit sale). */
    fun handleUnderpaidNo() {
        state = state.copy(showUnderpaidConfirmation = false)
        val kredit = -state.kembali
        kreditRefusal(state.customerKode, kredit)?.let {
            notify(it, ToastLevel.Warning)
            return
        }
        finishSale(pendingAutoPrint, kredit)
    }

    fun handleUnderpaidCancel() {
        state = state.copy(showUnderpaidConfirmation = false)
    }

    fun closeChangeModal() {
        state = state.copy(showChangeModal = false, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
    }

    // ── Pending ───────────────────────────────────────────────────────────────

    /** Keeps the cart as a pending sale and starts a new one. */
    fun confirmPendingSave() {
        val s = state
        state = state.copy(isSaving = true, isLoading = true, isProcessingPayment = true)
        scope.launch {
            try {
                jualRepository.savePending(headOf(s, kredit = 0.0), s.cartItems.reversed())
                state = state.copy(isSaving = false, isPendingSaveVisible = false)
                finishPendingSave(this@PenjualanViewModel)
            } catch (e: Exception) {
                state = state.copy(isSaving = false, isLoading = false, isProcessingPayment = false)
                notify("Gagal menyimpan pending: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun closePendingSave() {
        state = state.copy(isPendingSaveVisible = false)
    }

    /** F9: the pending sales. */
    fun openPendingList() {
        state = state.copy(isPendingVisible = true)
        loadPendingList()
    }

    fun closePendingList() {
        state = state.copy(isPendingVisible = false)
    }

    internal fun loadPendingList() {
        val (from, to) = historyRange()
        pendingListJob?.cancel()
        pendingListJob = scope.launch {
            val list = jualRepository.getPendingList(from, to, state.historySearchQuery, state.historySearchCategory == "Customer")
            state = state.copy(pendingList = list)
        }
    }

    /** Takes a pending sale back into the cart, under its own number. */
    fun applyPending(head: snr.keikopos.models.JualHeadModel) {
        scope.launch {
            loadIntoCart(head, jualRepository.getPendingDetails(head.noTrx)) {
                copy(noTrx = head.noTrx, discAkhirInput = formatInputNumber(head.discAkhir ?: 0.0), isPendingVisible = false)
            }
        }
    }

    // ── Supervisor authorisation ──────────────────────────────────────────────

    internal fun hasEditingRight(): Boolean = sessionManager.currentHakAkses?.let { hasPermission(it, "Editing") } == true

    /** Asks for a supervisor's PIN (their password) for [reason], then runs [action] with their name. */
    internal fun askSupervisorPin(reason: String, action: (String) -> Unit) {
        pendingSupervisorAction = action
        state = state.copy(showSupervisorPinDialog = true, pendingAuthAction = reason, supervisorPinInput = "", supervisorPinError = null)
    }

    fun onSupervisorPinChange(value: String) {
        state = state.copy(supervisorPinInput = value, supervisorPinError = null)
    }

    fun confirmSupervisorPin() {
        val pin = state.supervisorPinInput
        if (pin.isBlank()) {
            state = state.copy(supervisorPinError = "PIN supervisor harus diisi")
            return
        }
        scope.launch {
            val supervisor = withContext(Dispatchers.IO) { supervisorUsers(switcher.repoContext.db) }.firstOrNull { it.password == pin }
            if (supervisor == null) {
                state = state.copy(supervisorPinError = "PIN supervisor salah")
                return@launch
            }
            val action = pendingSupervisorAction
            pendingSupervisorAction = null
            state = state.copy(showSupervisorPinDialog = false, supervisorPinInput = "", supervisorPinError = null)
            action?.invoke(supervisor.userName)
        }
    }

    fun closeSupervisorPin() {
        pendingSupervisorAction = null
        state = state.copy(showSupervisorPinDialog = false, supervisorPinInput = "", supervisorPinError = null, pendingAuthAction = null)
    }

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    // ── Cancel, void ──────────────────────────────────────────────────────────

    /** F2 / Esc: asks whether to cancel; [shouldClose] closes the tab afterwards. */
    fun confirmCancel(shouldClose: Boolean) {
        state = state.copy(isConfirmCancelVisible = true, confirmCancelShouldClose = shouldClose)
    }

    fun closeConfirmCancel() {
        state = state.copy(isConfirmCancelVisible = false)
    }

    /** F6/F7 with a cart: the cart is voided first, then the screen opens [target]. */
    fun requestKasNavigation(target: String) {
        state = state.copy(pendingKasNavigation = target, isConfirmCancelVisible = true, confirmCancelShouldClose = false)
    }

    fun consumePendingKasNavigation(): String? {
        val target = state.pendingKasNavigation
        state = state.copy(pendingKasNavigation = null)
        return target
    }

    /** The void of the whole cart (a draft). */
    fun showVoidReason() {
        openVoid("DRAFT", state.noTrx, state.cartItems, -1)
    }

    internal fun openVoid(type: String, noTrx: String, lines: List<JualDetailModel>, index: Int, transaction: snr.keikopos.models.JualHeadModel? = null, totalVoided: Double = 0.0) {
        state = state.copy(
            showVoidReasonDialog = true, voidTargetType = type, voidTargetNoTrx = noTrx, voidTargetIndex = index,
            voidPreview = voidPreviewOf(type, noTrx, lines, transaction?.namaCustomer ?: state.customerNama, transaction, totalVoided),
            voidReason = "", alertMessage = null, voidTransactionDiscount = false, voidDiscountOverride = false,
            voidDiscountAmount = "", refundOnlyDiscount = false, voidItemDiscountAmount = ""
        )
    }

    fun onVoidReasonChange(value: String) {
        state = state.copy(voidReason = value, alertMessage = null)
    }

    fun closeVoidReason() {
        pendingVoidAuthorizer = null
        state = state.copy(
            showVoidReasonDialog = false, voidPreview = null, isSaving = false,
            pendingKasNavigation = if (state.cartItems.isEmpty()) state.pendingKasNavigation else null
        )
    }

    /** Who already authorised the void being asked (a sale past the time limit). */
    internal var pendingVoidAuthorizer: String? = null

    /**
     * Records the void: it needs a reason of three characters or more, and over Rp 200.000 a
     * supervisor unless the user may edit.
     */
    fun confirmVoid() {
        val preview = state.voidPreview ?: return
        val refund = refundAmount(state)
        val reason = if (refund > 0.0) "Refund Diskon" else state.voidReason.trim()
        if (reason.length < 3) {
            state = state.copy(alertMessage = "Isi alasan pembatalan (min 3 karakter)")
            return
        }
        val amount = if (refund > 0.0) refund else preview.total
        val authorizedBy = pendingVoidAuthorizer
        if (amount > VOID_SUPERVISOR_LIMIT && authorizedBy == null) {
            auth.check { by -> performVoid(reason, by) }
            return
        }
        performVoid(reason, authorizedBy)
    }

    fun onVoidTransactionDiscountChange(checked: Boolean) {
        state = state.copy(voidTransactionDiscount = checked, voidDiscountAmount = if (checked) state.voidDiscountAmount else "")
    }

    fun onVoidDiscountOverrideToggle(enabled: Boolean) {
        state = state.copy(voidDiscountOverride = enabled)
    }

    fun onVoidDiscountAmountChange(value: String) {
        state = state.copy(voidDiscountAmount = value)
    }

    /** MAX: the sale's discount, but no more than what is left of it after earlier refunds. */
    fun onMaxVoidDiscountClicked() {
        val p = state.voidPreview ?: return
        val max = minOf(p.transaction?.totalDiscount ?: 0.0, p.totalForDisplay - p.totalVoidItems).coerceAtLeast(0.0)
        state = state.copy(voidDiscountAmount = formatInputNumber(max))
    }

    fun onRefundOnlyDiscountChange(checked: Boolean) {
        state = state.copy(refundOnlyDiscount = checked, voidItemDiscountAmount = if (checked) state.voidItemDiscountAmount else "")
    }

    fun onVoidItemDiscountAmountChange(value: String) {
        state = state.copy(voidItemDiscountAmount = value)
    }

    /** MAX: the smaller of the last paid line's discount and its qty × net price. */
    fun onMaxItemDiscountClicked() {
        val item = state.voidPreview?.items?.findLast { (it.subTotal ?: 0.0) > 0 } ?: return
        state = state.copy(voidItemDiscountAmount = formatInputNumber(minOf(item.discount ?: 0.0, item.qtyJual * (item.hargaJualNetto ?: 0.0))))
    }

    private fun performVoid(reason: String, authorizedBy: String?) {
        val s = state
        val preview = s.voidPreview ?: return
        pendingVoidAuthorizer = null
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                val refund = refundAmount(s)
                val now = getTimeNow()
                when {
                    refund > 0.0 -> jualRepository.logVoid(
                        REFUND_TYPE, preview.noTrx, refund, preview.totalItem, preview.namaCustomer, reason, sessionManager.userId, authorizedBy, now
                    )
                    else -> {
                        if (s.voidTargetType == "VOID") jualRepository.deleteSale(preview.noTrx)
                        if (s.voidTargetType == "DRAFT") jualRepository.deletePending(preview.noTrx)
                        jualRepository.logVoid(
                            s.voidTargetType, preview.noTrx, preview.total, preview.totalItem, preview.namaCustomer, reason,
                            sessionManager.userId, authorizedBy, now
                        )
                    }
                }
                // One write per outcome: the screen closes a window once it sees the dialog shut and the cart empty together.
                when {
                    refund > 0.0 || s.voidTargetType == "VOID" -> {
                        state = state.copy(isSaving = false, showVoidReasonDialog = false, voidPreview = null)
                        refreshHistoryList()
                    }
                    s.voidTargetType == "ITEM" -> state = state.copy(
                        isSaving = false, showVoidReasonDialog = false, voidPreview = null,
                        cartItems = state.cartItems.filterIndexed { i, _ -> i != s.voidTargetIndex }
                    )
                    else -> resetTransaction()
                }
                notify(if (refund > 0.0) "Refund diskon dicatat" else "Void berhasil dicatat", ToastLevel.Success)
                syncUnsyncedImmediately(this@PenjualanViewModel)
            } catch (e: Exception) {
                state = state.copy(isSaving = false, alertMessage = "Void gagal: ${e.message}")
            }
        }
    }

    /** Shows or hides the PPOB panel of the wide layout, and keeps the choice. */
    fun togglePpobExpanded() {
        val expanded = !state.isPpobExpanded
        sessionManager.isPpobExpanded = expanded
        state = state.copy(isPpobExpanded = expanded)
    }

    fun clearUpgradeDialog() {
        state = state.copy(showUpgradeDialog = false, upgradeMessage = null)
    }

    internal companion object {
        /** A void above this needs a supervisor. */
        const val VOID_SUPERVISOR_LIMIT = 200_000.0

        /** A saved sale older than this needs the supervisor PIN to be voided. */
        const val VOID_TIME_LIMIT_HOURS = 12L

        const val REFUND_TYPE = "REFUND"
    }
}
