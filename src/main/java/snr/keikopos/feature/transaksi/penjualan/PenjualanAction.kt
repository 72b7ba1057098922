package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.shared.repository.SATUAN_LAYAN
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

// The history (F1), its filters, and the PPOB services of the sale screen.

/** F1: shows or hides the history; showing it loads the sales of the chosen period. */
fun PenjualanViewModel.toggleHistory() {
    val show = !state.showHistory
    state = state.copy(showHistory = show, focusRequesterTarget = if (show) PenjualanState.FocusTarget.History else PenjualanState.FocusTarget.Kode)
    if (show) refreshHistoryList()
}

fun PenjualanViewModel.closeHistory() {
    state = state.copy(showHistory = false, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
}

/** The period of the history filters as "yyyy-MM-dd HH:mm:ss" bounds ("" for none). */
internal fun PenjualanViewModel.historyRange(): Pair<String, String> {
    val r = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate)
    return r.from to r.to
}

internal fun PenjualanViewModel.refreshHistoryList() {
    val (from, to) = historyRange()
    state = state.copy(isHistoryLoading = true)
    historyJob?.cancel()
    historyJob = scope.launch {
        val list = runCatching {
            jualRepository.getHistory(from, to, state.historySearchQuery, state.historySearchCategory == "Customer")
        }.getOrElse {
            if (it is CancellationException) throw it
            notify("Gagal memuat riwayat: ${it.message}", ToastLevel.Danger)
            emptyList()
        }
        state = state.copy(historyList = list, historyDetails = emptyMap(), isHistoryLoading = false)
    }
}

/** Reloads what the filters apply to: the history and, when open, the pending list. */
private fun PenjualanViewModel.refilter() {
    if (state.showHistory) refreshHistoryList()
    if (state.isPendingVisible) loadPendingList()
}

fun PenjualanViewModel.onHistoryDateFilterChange(label: String) {
    state = state.copy(historyDateFilter = label)
    refilter()
}

fun PenjualanViewModel.onHistoryStartDateChange(value: String) {
    state = state.copy(historyStartDate = value)
    refilter()
}

fun PenjualanViewModel.onHistoryEndDateChange(value: String) {
    state = state.copy(historyEndDate = value)
    refilter()
}

fun PenjualanViewModel.onHistorySearchQueryChange(value: String) {
    state = state.copy(historySearchQuery = value)
    refilter()
}

fun PenjualanViewModel.onHistorySearchCategoryChange(value: String) {
    state = state.copy(historySearchCategory = value)
    refilter()
}

/** Server history: the sales the server has are fetched first (LOCAL_LAN / CLOUD_VPS only). */
fun PenjualanViewModel.setHistorySourceFilter(isServer: Boolean) {
    state = state.copy(historySourceIsServer = isServer)
    if (!isServer) return refreshHistoryList()
    if (!isOnline) {
        notify("Riwayat server membutuhkan mode LOCAL_LAN atau CLOUD_VPS", ToastLevel.Warning)
        state = state.copy(historySourceIsServer = false)
        return
    }
    scope.launch {
        runCatching { jualRepository.downloadDelta() }.onFailure { notify("Gagal mengambil riwayat server: ${it.message}", ToastLevel.Danger) }
        refreshHistoryList()
    }
}

/** Loads the lines of sale [noTrx] for the expanded history row. */
fun PenjualanViewModel.loadHistoryDetail(noTrx: String) {
    if (state.historyDetails.containsKey(noTrx)) return
    scope.launch {
        val lines = jualRepository.getDetails(noTrx)
        state = state.copy(historyDetails = state.historyDetails + (noTrx to lines))
    }
}

/** Repeats the sale at [index] as a new sale: its lines and customer go into the cart. */
fun PenjualanViewModel.applyHistory(index: Int) {
    val head = state.historyList.getOrNull(index) ?: return
    scope.launch {
        val lines = jualRepository.getDetails(head.noTrx).map { it.copy(id = UUID.randomUUID().toString(), noTrx = "") }
        loadIntoCart(head, lines) { copy(showHistory = false) }
    }
}

/** Opens the sale at [index] for editing: saving it again replaces it (stock and receivable follow). */
fun PenjualanViewModel.editHistory(index: Int) {
    val head = state.historyList.getOrNull(index) ?: return
    if (head.isDeleted) {
        notify("Transaksi ${head.noTrx} sudah dihapus", ToastLevel.Warning)
        return
    }
    scope.launch {
        loadIntoCart(head, jualRepository.getDetails(head.noTrx)) {
            copy(noTrx = head.noTrx, discAkhirInput = formatInputNumber(head.discAkhir ?: 0.0), showHistory = false)
        }
    }
}

/** A new sale with [lines] and the customer of [head] in the cart, then [rest] applied to the state. */
internal suspend fun PenjualanViewModel.loadIntoCart(head: JualHeadModel, lines: List<JualDetailModel>, rest: PenjualanState.() -> PenjualanState) {
    val customer = head.customer?.takeIf { it != "000" }?.let { customerRepository.getCustomerByKode(it) }
    resetTransaction()
    setCustomer(customer)
    state = state.copy(cartItems = lines.reversed()).rest()
}

/**
 * Deletes (voids) the sale at [index]: it asks for the reason, and for a sale older than
 * [PenjualanViewModel.VOID_TIME_LIMIT_HOURS] hours first the supervisor PIN.
 */
fun PenjualanViewModel.deleteHistory(index: Int) {
    val head = state.historyList.getOrNull(index) ?: return
    if (head.isDeleted) {
        notify("Transaksi ${head.noTrx} sudah dihapus", ToastLevel.Warning)
        return
    }
    scope.launch {
        val lines = jualRepository.getDetails(head.noTrx)
        val refunded = jualRepository.getVoidedTotal(head.noTrx, PenjualanViewModel.REFUND_TYPE)
        val open = { openVoid("VOID", head.noTrx, lines, index, head, refunded) }
        if (isPastVoidTime(head.tanggal) && !hasEditingRight()) {
            askSupervisorPin("VOID_TRANSACTION") { by -> open(); pendingVoidAuthorizer = by }
        } else {
            open()
        }
    }
}

/** Brings the deleted sale at [index] back, with its stock and receivable. */
fun PenjualanViewModel.undeleteHistory(index: Int) {
    val head = state.historyList.getOrNull(index) ?: return
    scope.launch {
        if (jualRepository.undeleteSale(head.noTrx)) notify("Transaksi ${head.noTrx} dipulihkan", ToastLevel.Success)
        refreshHistoryList()
        syncUnsyncedImmediately(this@undeleteHistory)
    }
}

/** True when the sale dated [tanggal] ("yyyy-MM-dd HH:mm:ss") is older than the void time limit. */
internal fun isPastVoidTime(tanggal: String?, now: LocalDateTime = LocalDateTime.now()): Boolean {
    val time = runCatching { LocalDateTime.parse(tanggal.orEmpty().take(19), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }.getOrNull()
        ?: return false
    return Duration.between(time, now).toHours() >= PenjualanViewModel.VOID_TIME_LIMIT_HOURS
}

// ── PPOB ────────────────────────────────────────────────────────────────────

/** The PPOB services (name, code); the postpaid ones are bills asked for by customer number. */
internal val PPOB_SERVICES = listOf(
    "Pulsa" to "pulsa", "Paket Data" to "data", "Token PLN" to "pln", "E-Money" to "etoll",
    "PLN Pascabayar" to "PLNPOST", "BPJS Kesehatan" to "BPJS", "PDAM" to "PDAM"
)

internal fun isPostpaidCode(code: String) = code.uppercase() in setOf("PLNPOST", "BPJS", "PDAM")

/** A service picked or typed by name; an unknown name keeps the text and no code. */
fun PenjualanViewModel.onServiceSelect(name: String) {
    val match = state.availableServices.firstOrNull { it.first.equals(name.trim(), true) }
    val code = match?.second.orEmpty()
    state = state.copy(
        selectedService = name, selectedServiceCode = code, isPostpaidCategory = isPostpaidCode(code),
        selectedCategory = if (isPostpaidCode(code)) "Pascabayar" else "Prabayar",
        kodePulsaInput = if (code == state.selectedServiceCode) state.kodePulsaInput else ""
    )
}

fun PenjualanViewModel.onNoHpChange(value: String) {
    state = state.copy(noHpInput = value)
}

fun PenjualanViewModel.onKodePulsaChange(value: String) {
    state = state.copy(kodePulsaInput = value)
}

fun PenjualanViewModel.openFindMopul() {
    state = state.copy(isFindMopulVisible = true)
}

fun PenjualanViewModel.closeFindMopul() {
    state = state.copy(isFindMopulVisible = false)
}

/** A product from the price search: its service and code are taken over. */
fun PenjualanViewModel.onMopulSelectedFromModal(item: MoPulPricelistModel) {
    state.availableServices.firstOrNull { it.second.equals(item.tipe, true) }?.let { onServiceSelect(it.first) }
    state = state.copy(kodePulsaInput = item.kode, isFindMopulVisible = false, focusRequesterTarget = PenjualanState.FocusTarget.NoHp)
}

/** The prepaid products of the chosen service. */
fun PenjualanViewModel.openPrepaidList() {
    val type = state.selectedServiceCode.takeUnless { isPostpaidCode(it) }.orEmpty()
    state = state.copy(isPrepaidListVisible = true, isFetchingPrepaidList = true)
    scope.launch {
        val list = runCatching { mopulRepository.getPriceList(type = type) }.getOrElse {
            notify(it.message ?: "Gagal memuat produk", ToastLevel.Danger)
            emptyList()
        }
        state = state.copy(prepaidList = list.map { MopulPrepaidModel(it.kode, it.nama, it.operator, it.harga) }, isFetchingPrepaidList = false)
    }
}

fun PenjualanViewModel.closePrepaidList() {
    state = state.copy(isPrepaidListVisible = false)
}

fun PenjualanViewModel.selectPrepaidItem(item: MopulPrepaidModel) {
    state = state.copy(selectedPrepaidItem = item, kodePulsaInput = item.kode, isPrepaidListVisible = false)
}

/** The postpaid bill services. */
fun PenjualanViewModel.openPostpaidList() {
    state = state.copy(
        isPostpaidListVisible = true,
        postpaidList = state.availableServices.filter { isPostpaidCode(it.second) }.map { MopulPostpaidModel(it.second, it.first, "postpaid") }
    )
}

fun PenjualanViewModel.closePostpaidList() {
    state = state.copy(isPostpaidListVisible = false)
}

/** A bill service picked: with a customer number its bill is asked for at once. */
fun PenjualanViewModel.onPostpaidSelected(item: MopulPostpaidModel) {
    state = state.copy(isPostpaidListVisible = false)
    onServiceSelect(item.nama ?: item.kode)
    if (state.noHpInput.isBlank()) updateFocusTarget(PenjualanState.FocusTarget.NoHp) else checkPostpaidBill()
}

/** Tops up prepaid product [PenjualanState.kodePulsaInput] for the number and puts it in the cart. */
fun PenjualanViewModel.processPrepaid() {
    val kode = state.kodePulsaInput.trim()
    val nomor = state.noHpInput.trim()
    if (kode.isEmpty() || nomor.isEmpty()) {
        notify("Isi nomor tujuan dan kode produk", ToastLevel.Warning)
        return
    }
    val refId = state.mopulRefId.ifBlank { "${state.noTrx}-${UUID.randomUUID().toString().take(8)}" }
    state = state.copy(isMopulProcessing = true, mopulRefId = refId)
    scope.launch {
        runCatching { mopulRepository.buyPrepaid(kode, nomor, refId) }
            .onSuccess { trx ->
                addPpobLine(trx, state.selectedServiceCode)
                state = state.copy(mopulRefId = "", kodePulsaInput = "", noHpInput = "")
                notify("${trx.nama} ${trx.customerNo} berhasil. SN ${trx.sn}", ToastLevel.Success)
            }
            .onFailure { notify(it.message ?: "Transaksi PPOB gagal", ToastLevel.Danger) }
        state = state.copy(isMopulProcessing = false)
    }
}

/** Asks for the bill of the number for the chosen postpaid service. */
fun PenjualanViewModel.checkPostpaidBill() {
    val code = state.selectedServiceCode
    val nomor = state.noHpInput.trim()
    if (!isPostpaidCode(code) || nomor.isEmpty()) {
        notify("Pilih layanan pascabayar dan isi nomor pelanggan", ToastLevel.Warning)
        return
    }
    state = state.copy(isMopulProcessing = true)
    scope.launch {
        runCatching { mopulRepository.postpaidInquiry(code, nomor) }
            .onSuccess { state = state.copy(selectedPostpaidItem = it, isPostpaidDetailVisible = true) }
            .onFailure { notify(it.message ?: "Cek tagihan gagal", ToastLevel.Danger) }
        state = state.copy(isMopulProcessing = false)
    }
}

fun PenjualanViewModel.checkPostpaidStatus() {
    val item = state.selectedPostpaidItem ?: return
    state = state.copy(isMopulProcessing = true)
    scope.launch {
        runCatching { mopulRepository.getTransaction(item.refId) }
            .onSuccess { state = state.copy(selectedPostpaidItem = it); notify("Status: ${it.status}") }
            .onFailure { notify(it.message ?: "Cek status gagal", ToastLevel.Danger) }
        state = state.copy(isMopulProcessing = false)
    }
}

/** Pays the bill shown and puts it in the cart. */
fun PenjualanViewModel.payPostpaid() {
    val item = state.selectedPostpaidItem ?: return
    state = state.copy(isMopulProcessing = true)
    scope.launch {
        runCatching { mopulRepository.payPostpaid(item.refId) }
            .onSuccess { trx ->
                if (state.cartItems.none { it.id == trx.refId }) addPpobLine(trx, trx.kode)
                state = state.copy(isPostpaidDetailVisible = false, selectedPostpaidItem = null, noHpInput = "")
                notify("Tagihan ${trx.customerName} ${formatCurrency(trx.price)} dibayar", ToastLevel.Success)
            }
            .onFailure { notify(it.message ?: "Pembayaran tagihan gagal", ToastLevel.Danger) }
        state = state.copy(isMopulProcessing = false)
    }
}

fun PenjualanViewModel.closePostpaidDetail() {
    state = state.copy(isPostpaidDetailVisible = false)
}

/** The PPOB transaction [trx] as a service line of the cart, at its price plus the upsell of [serviceCode]. */
private fun PenjualanViewModel.addPpobLine(trx: MopulPostpaidModel, serviceCode: String) {
    val harga = trx.price + upsellOf(serviceCode)
    val line = JualDetailModel(
        id = trx.refId.ifBlank { UUID.randomUUID().toString() }, kodeBarang = trx.kode,
        namaBarang = "${trx.nama} ${trx.customerNo}".trim(), satuan = SATUAN_LAYAN, satuan2 = SATUAN_LAYAN,
        qty = 1.0, harga = harga, hpp = trx.price, SubTotal = harga, SubDiscount = 0.0, Bkp = 0, kodeLokasi = state.selectedLokasi
    )
    state = state.copy(
        cartItems = listOf(line) + state.cartItems, ppobRefId = trx.refId, tujuan = trx.customerNo, sn = trx.sn.orEmpty(),
        status = trx.status.orEmpty(), tglTrx = snr.keikopos.global.getTimeNow()
    )
}

/** The margin the settings add on top of the provider's price for a service. */
private fun PenjualanViewModel.upsellOf(serviceCode: String): Double = with(sessionManager) {
    when (serviceCode.lowercase()) {
        "pulsa" -> pulsaUpsell
        "data" -> dataUpsell
        "pln" -> plnUpsell
        "etoll" -> etollUpsell
        "plnpost", "bpjs", "pdam" -> postpaidUpsell
        else -> otherUpsell
    }
}.toDoubleOrNull() ?: 0.0
