package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.getTimeNow
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.VoidPreviewItem
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.SATUAN_LAYAN
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

// Saving, printing and the rules of a sale.

/**
 * A new, empty sale under a new number; the location, bank, PPOB and input settings stay, and so
 * do the history filters, the message not yet shown and a Kas Keluar/Masuk waiting to open.
 */
fun PenjualanViewModel.resetTransaction() {
    // Snapshot taken before the swap; everything not copied from it (cart, customer, payment,
    // dialogs) goes back to PenjualanState's defaults.
    val s = state
    state = PenjualanState(
        noTrx = IdGenerator.generateTrxNo(TransactionType.PENJUALAN),
        selectedLokasi = s.selectedLokasi, availableLokasi = s.availableLokasi,
        selectedBank = s.selectedBank, availableBanks = s.availableBanks,
        availableServices = s.availableServices, selectedService = s.selectedService,
        selectedServiceCode = s.selectedServiceCode, isPostpaidCategory = s.isPostpaidCategory,
        ppnRate = s.ppnRate, maxDiscountUser = s.maxDiscountUser,
        autoQty = sessionManager.autoQty, autoDisc = sessionManager.autoDisc, manualPrice = sessionManager.manualPrice,
        isPpobExpanded = sessionManager.isPpobExpanded, isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded,
        showHistory = s.showHistory, historyList = s.historyList, historyDateFilter = s.historyDateFilter,
        historyStartDate = s.historyStartDate, historyEndDate = s.historyEndDate,
        historySearchQuery = s.historySearchQuery, historySearchCategory = s.historySearchCategory,
        historySourceIsServer = s.historySourceIsServer,
        toastMessage = s.toastMessage, toastLevel = s.toastLevel, pendingKasNavigation = s.pendingKasNavigation,
        focusRequesterTarget = PenjualanState.FocusTarget.Kode
    )
}

/** Prints the sale at [index] of the history again, marked as a reprint. */
fun PenjualanViewModel.reprintHistory(index: Int) {
    // An index outside the history does nothing.
    val head = state.historyList.getOrNull(index) ?: return
    scope.launch {
        val details = jualRepository.getDetails(head.noTrx)
        // The default bayar is used: tunai is stored net of change, so a reprint shows what the
        // sale kept, not the cash handed over.
        printReceipt(receiptOf(head, details, isReprint = true))
    }
}

/** Sends [data] to the receipt printer; a failure is shown, not thrown. */
internal fun PenjualanViewModel.printReceipt(data: ReceiptData) {
    // Remembered before printing, so a failed print still leaves this receipt as the last one.
    lastReceipt = data
    try {
        receiptService.printReceipt(data)
        // Only a reprint gets a success message; a first print stays silent.
        if (data.isReprint) notify("Struk ${data.noTrx} dicetak ulang", ToastLevel.Success)
    } catch (e: Exception) {
        notify("Gagal mencetak struk: ${e.message}", ToastLevel.Danger)
    }
}

/** The receipt of a saved sale, [bayar] paid (default: cash net of change plus card); the PPN shows as a line of its own. */
internal fun PenjualanViewModel.receiptOf(
    head: JualHeadModel, details: List<JualDetailModel>, isReprint: Boolean,
    bayar: Double = (head.tunai ?: 0.0) + (head.nonTunai ?: 0.0)
) = ReceiptData(
    format = sessionManager.printerFormat,
    noTrx = head.noTrx,
    title = "Penjualan",
    items = details.mapIndexed { i, d ->
        ReceiptItem(i + 1, d.kodeBarang.orEmpty(), d.namaBarang.orEmpty(), d.qty, d.satuan.orEmpty(), d.harga,
            (d.SubTotal ?: 0.0) - (d.SubDiscount ?: 0.0))
    } + listOfNotNull((head.ppn ?: 0.0).takeIf { it > 0.0 }?.let { ReceiptItem(details.size + 1, "PPN", "PPN", 1.0, "", it, it) }),
    kasir = sessionManager.userName ?: head.userId.orEmpty(),
    tanggal = head.tanggal.orEmpty(),
    isReprint = isReprint,
    keterangan = listOfNotNull(
        head.namaCustomer?.takeIf { head.customer != "000" }?.let { "Customer: $it" },
        (head.kredit ?: 0.0).takeIf { it > 0.0 }?.let { "Kredit: ${formatCurrency(it)}" }
    ).joinToString("\n").ifBlank { null },
    diskon = head.discAkhir ?: 0.0,
    bayar = bayar
)

/** The header of the sale in [s]; [kredit] is the unpaid rest. Cash is kept net of the change. */
internal fun PenjualanViewModel.headOf(s: PenjualanState, kredit: Double): JualHeadModel {
    // With card payment off, a leftover card amount is ignored.
    val card = if (s.isCardPayment) s.cardInput.toDoubleLocale() else 0.0
    // A negative kembali means underpaid; it is floored at zero so a shortfall never raises the
    // cash figure.
    val change = s.kembali.coerceAtLeast(0.0)
    // Example: 100.000 cash on an 85.000 bill leaves kembali 15.000, so tunai is 85.000 plus any
    // points paid. Bank and card number are kept only when a card amount was paid.
    return JualHeadModel(
        noTrx = s.noTrx, id = s.noTrx, tanggal = getTimeNow(),
        customer = s.customerKode.ifBlank { "000" }, namaCustomer = s.customerNama,
        userId = sessionManager.userId, terminalId = sessionManager.terminalId, lokasi = s.selectedLokasi,
        total = s.subtotal, discAkhir = s.discAkhirInput.toDoubleLocale(), discItem = s.discountTotal, ppn = s.ppnAmount,
        tunai = s.cashInput.toDoubleLocale() - change + s.pointPayInput.toDoubleLocale(), nonTunai = card,
        bank = s.selectedBank.takeIf { card > 0.0 }, noKartu = s.nomorKartu.takeIf { card > 0.0 && it.isNotBlank() },
        kredit = kredit
    )
}

/** Saves the paid sale, prints it when [autoPrint], shows the change and starts a new sale. */
internal fun PenjualanViewModel.finishSale(autoPrint: Boolean, kredit: Double) {
    // The snapshot is what gets saved; edits made while the save runs don't enter it.
    val s = state
    state = state.copy(isSaving = true, isProcessingPayment = true)
    scope.launch {
        try {
            val head = headOf(s, kredit)
            // The cart is kept newest first (lines go on top), so reversing stores the lines in
            // entry order.
            val details = s.cartItems.reversed()
            jualRepository.saveSale(head, details)
            val change = s.kembali.coerceAtLeast(0.0)
            // Change is added back so the receipt shows the cash tendered: tunai 85.000 + change
            // 15.000 = 100.000.
            if (autoPrint) printReceipt(receiptOf(head, details, isReprint = false, bayar = (head.tunai ?: 0.0) + change + (head.nonTunai ?: 0.0)))
            // Reset comes first: it builds a fresh state, which would drop the change dialog if
            // that were set before it.
            resetTransaction()
            state = state.copy(showChangeModal = true, lastChange = change)
            syncUnsyncedImmediately(this@finishSale)
        } catch (e: Exception) {
            // On failure the cart and payment stay as they were, so the sale can be tried again.
            state = state.copy(isSaving = false, isProcessingPayment = false)
            notify("Gagal menyimpan transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}

/** Credit sales: the unpaid rest is owed by a known customer, never by UMUM ("000"). */
fun kreditRefusal(customerKode: String, kredit: Double): String? = when {
    kredit <= 0.0 -> null
    // A blank code counts as UMUM, the same as "000".
    customerKode.isBlank() || customerKode == "000" -> "Customer UMUM tidak bisa kredit. Pilih customer terlebih dahulu."
    else -> null
}

/** The discount of a line in percent of its list value: the price cut under [listPrice] and the discount [disc]. */
fun discountPercent(listPrice: Double, harga: Double, qty: Double, disc: Double): Double {
    // Example: list price 10.000, sold at 9.000, qty 2, discount 1.000 gives (1.000 × 2 + 1.000) /
    // 20.000 × 100 = 15 %.
    val list = listPrice * qty
    // A zero or negative list value gives 0 % instead of dividing by zero.
    if (list <= 0.0) return 0.0
    // A price above the list is floored at zero, so it never offsets the discount.
    return ((listPrice - harga).coerceAtLeast(0.0) * qty + disc) / list * 100.0
}

/**
 * The price of one [unit] of [barang] (null: its base unit): the customer's price type picks the
 * base price (GROSIR, SPECIAL, else retail); a unit has its own whole-unit price, else base × qty.
 */
fun unitPrice(barang: v_BarangModel, unit: BarangMultiPriceModel?, tipeHarga: String?): Double {
    // The price type is trimmed and case-insensitive; a missing or zero wholesale or special price
    // falls back to retail, then to 0.
    val base = when (tipeHarga?.trim()?.uppercase()) {
        "GROSIR" -> barang.hargaGrosir?.takeIf { it > 0.0 }
        "SPECIAL", "KHUSUS" -> barang.hargaSpecial?.takeIf { it > 0.0 }
        else -> null
    } ?: barang.harga ?: 0.0
    if (unit == null) return base
    // The whole-unit price wins; otherwise the unit's price (or the base price) is multiplied by
    // its qty, e.g. base 2.000 × 12 = 24.000.
    return unit.hargaGab?.takeIf { it > 0.0 } ?: ((unit.harga?.takeIf { it > 0.0 } ?: base) * (unit.qty ?: 1.0))
}

/** Puts [line] on top of the cart; the same item, unit, price and location without discounts adds up instead. */
fun mergeIntoCart(cart: List<JualDetailModel>, line: JualDetailModel): List<JualDetailModel> {
    // Lines with any discount, and SATUAN_LAYAN lines, never merge, so a discount is never spread
    // over added pieces.
    val same = cart.indexOfFirst {
        it.kodeBarang == line.kodeBarang && it.satuan == line.satuan && it.harga == line.harga &&
            it.kodeLokasi == line.kodeLokasi && (it.SubDiscount ?: 0.0) == 0.0 && (line.SubDiscount ?: 0.0) == 0.0 &&
            it.satuan != SATUAN_LAYAN
    }
    if (same < 0) return listOf(line) + cart
    // The kept line's price, id and location stay; SubTotal is recomputed from the summed qty, and
    // the merged line moves to the top.
    val merged = cart[same].let { it.copy(qty = it.qty + line.qty, SubTotal = (it.qty + line.qty) * it.harga) }
    return listOf(merged) + cart.filterIndexed { i, _ -> i != same }
}

/**
 * What voiding [lines] cancels: each line at its net value (after its discount); the void total is
 * what those lines came to, or for a whole sale ([transaction]) what the sale came to.
 */
fun voidPreviewOf(
    type: String, noTrx: String, lines: List<JualDetailModel>, namaCustomer: String?,
    transaction: JualHeadModel? = null, totalVoided: Double = 0.0
): VoidPreviewData {
    val items = lines.map {
        val net = (it.SubTotal ?: 0.0) - (it.SubDiscount ?: 0.0)
        // The net price per piece is 0 for a zero qty instead of a division by zero.
        VoidPreviewItem(it.id, it.namaBarang ?: it.kodeBarang, it.qty, net, it.SubDiscount ?: 0.0, if (it.qty != 0.0) net / it.qty else 0.0)
    }
    // A whole sale's total is its grand total; totalForDisplay stays 0 without a transaction.
    return VoidPreviewData(
        voidType = type, noTrx = noTrx, total = transaction?.grandTotal ?: items.sumOf { it.subTotal ?: 0.0 }, totalItem = lines.size,
        namaCustomer = namaCustomer, items = items, hasLayan = lines.any { it.satuan == SATUAN_LAYAN },
        transaction = transaction, totalForDisplay = transaction?.grandTotal ?: 0.0, totalVoidItems = totalVoided
    )
}

/** The discount refund asked in the void dialog (0 when none is ticked). */
internal fun refundAmount(s: PenjualanState): Double =
    (if (s.voidTransactionDiscount) s.voidDiscountAmount.toDoubleLocale() else 0.0) +
        (if (s.refundOnlyDiscount) s.voidItemDiscountAmount.toDoubleLocale() else 0.0)

/** The PPN rate of the settings' PPN flag: "1", "true" or "Y" mean 11 %; a number above 1 is the rate itself. */
fun ppnRateOf(flag: String?): Double {
    val text = flag?.trim().orEmpty()
    // A comma is read as the decimal point, so "11,5" is 11.5.
    val number = text.replace(',', '.').toDoubleOrNull()
    return when {
        // Exactly 1 is the on-flag (11 %); any other number is the rate itself, and a negative one
        // becomes 0.
        number != null -> if (number == 1.0) DEFAULT_PPN_RATE else number.coerceAtLeast(0.0)
        // Case-insensitive, and "ya" counts too; null, blank or any other text means no PPN.
        text.equals("true", true) || text.equals("y", true) || text.equals("ya", true) -> DEFAULT_PPN_RATE
        else -> 0.0
    }
}

/**
 * In percent (11.0), not a fraction.
 */
const val DEFAULT_PPN_RATE = 11.0
