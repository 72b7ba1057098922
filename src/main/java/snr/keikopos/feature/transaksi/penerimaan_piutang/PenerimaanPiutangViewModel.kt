/*
 * Keeps the receivable-payment form in one PenerimaanPiutangState that is replaced by copy on
 * every change; customer search results and EDC accounts live in their own observable fields. The
 * usual path is: cekCustomer or the search dialog chooses a customer, selectCustomer loads its
 * open invoices and balance, selectFaktur picks an invoice, and onJumlahChanged recomputes the
 * after-balances. saveTransaction then validates, writes the payment, uploads in the background,
 * and starts a new payment while reloading the customer and the history. Repository calls run in
 * coroutines on the given scope, and their failures become toast messages in state. Delete and
 * undelete run only through the SupervisorAuth check.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.SupervisorAuth
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.EDCModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.util.UUID

/**
 * Customer receivable payments (Penerimaan Piutang): pick a customer, one of its credit sales with an
 * open balance, and receive part or all of it in cash or through an EDC account.
 */
class PenerimaanPiutangViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    /**
     * A getter, so piutangRepository is read from the switcher on every access rather than stored
     * once.
     */
    private val repository get() = repositorySwitcher.piutangRepository

    var state by mutableStateOf(PenerimaanPiutangState())
        private set

    /** Customers with an open balance offered by the search, each with that balance. */
    var customerOptions by mutableStateOf(emptyList<Pair<CustomerModel, Double>>())
        private set

    var edcList by mutableStateOf(emptyList<EDCModel>())
        private set

    /**
     * SupervisorAuth reads and writes authState through these lambdas, so its dialog state lives
     * inside the same screen state.
     */
    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

    /**
     * newTransaction runs first so a payment number and the initial focus exist before any load.
     * An EDC load failure leaves an empty list.
     */
    init {
        newTransaction()
        scope.launch { edcList = runCatching { repositorySwitcher.edcRepository.getEdcList() }.getOrDefault(emptyList()) }
        loadHistory()
    }

    /**
     * Resets only the payment fields and balances. The history search, filters, page, list and any
     * pending toast are kept.
     */
    fun newTransaction() {
        state = state.copy(
            piutangTrx = newPayment(), selectedCustomer = null, selectedFaktur = null, listFaktur = emptyList(),
            saldoAwal = 0.0, saldoAkhir = 0.0, sisaFakturAwal = 0.0, sisaFakturAkhir = 0.0, isCardPayment = false,
            focusTarget = PenerimaanPiutangState.FocusTarget.KODE_CUSTOMER
        )
    }

    /**
     * Every call gives a new UUID and transaction number, the current time, cash as the method,
     * and the session's user.
     */
    private fun newPayment() = PiutangModel(
        id = UUID.randomUUID().toString(), noTrx = IdGenerator.generateTrxNo(TransactionType.PENERIMAAN_PIUTANG),
        tanggal = DateTimeUtils.getCurrentDateTimeString(), cara = TUNAI, userId = sessionManager.userId
    )

    fun onKodeCustomerChanged(value: String) {
        state = state.copy(piutangTrx = state.piutangTrx.copy(customer = value))
    }

    /** Looks up the typed customer kode; a blank kode opens the search instead. */
    fun cekCustomer() {
        val kode = state.piutangTrx.customer.orEmpty().trim()
        // A kode that is blank after trimming opens the search dialog instead of querying.
        if (kode.isEmpty()) return openCustomerSearch()
        scope.launch {
            // A failed lookup is treated the same as an unknown kode.
            val customer = runCatching { repository.getCustomer(kode) }.getOrNull()
            if (customer == null) toast("Customer tidak ditemukan", ToastLevel.Danger) else selectCustomer(customer)
        }
    }

    fun openCustomerSearch() {
        state = state.copy(isSearching = true)
        onCustomerSearch("")
    }

    fun closeCustomerSearch() {
        state = state.copy(isSearching = false)
    }

    fun onCustomerSearch(term: String) {
        // A failed search shows an empty list.
        scope.launch { customerOptions = runCatching { repository.getCustomersWithPiutang(term) }.getOrDefault(emptyList()) }
    }

    /** Chooses [customer] and loads its open credit sales and balance. */
    fun selectCustomer(customer: CustomerModel, announceEmpty: Boolean = true) {
        // isSearching is cleared before loading, so the search dialog closes at once.
        state = state.copy(isSearching = false, isLoading = true)
        scope.launch {
            try {
                // The two loads run in sequence. If either one throws, the state keeps the
                // previously selected customer and only shows the error.
                val faktur = repository.getOpenFaktur(customer.kode)
                val saldo = repository.getOpenBalance(customer.kode)
                // Choosing a customer drops any chosen invoice and typed amount, so both before
                // and after balances start equal. The payment's id and number are kept.
                state = state.copy(
                    selectedCustomer = customer, listFaktur = faktur, selectedFaktur = null,
                    piutangTrx = state.piutangTrx.copy(customer = customer.kode, namaCustomer = customer.nama, noJual = null, bayar = 0.0),
                    saldoAwal = saldo, saldoAkhir = saldo, sisaFakturAwal = 0.0, sisaFakturAkhir = 0.0,
                    focusTarget = PenerimaanPiutangState.FocusTarget.FAKTUR, isLoading = false
                )
                // Callers that refresh after a save or delete pass false, so a customer who has
                // just been paid off gets no "no receivables" toast.
                if (faktur.isEmpty() && announceEmpty) toast("Customer tidak memiliki piutang", ToastLevel.Info)
            } catch (e: Exception) {
                state = state.copy(isLoading = false)
                toast("Gagal memuat piutang: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun selectFaktur(faktur: JualHeadModel) {
        state = state.copy(
            selectedFaktur = faktur, sisaFakturAwal = faktur.sisa ?: 0.0,
            piutangTrx = state.piutangTrx.copy(noJual = faktur.noTrx),
            focusTarget = PenerimaanPiutangState.FocusTarget.JUMLAH
        )
        // Reapplies the amount already typed so the after-remainder fits the new invoice. For
        // example, with 50000 typed and a remainder of 120000, the after-remainder becomes 70000.
        onJumlahChanged(state.piutangTrx.bayar)
    }

    /** The amount paid; the balances after the payment follow it. */
    fun onJumlahChanged(value: Double) {
        // The after-balance comes from the customer total, for example 300000 - 100000 = 200000.
        // Without a chosen invoice the invoice after-remainder stays 0.
        state = state.copy(
            piutangTrx = state.piutangTrx.copy(bayar = value),
            saldoAkhir = state.saldoAwal - value,
            sisaFakturAkhir = if (state.selectedFaktur == null) 0.0 else state.sisaFakturAwal - value
        )
    }

    /**
     * The bank is cleared on every toggle, so a bank chosen earlier is not kept on a cash payment.
     * Turning non-cash on moves focus to the bank dropdown.
     */
    fun onCardPaymentChanged(isCard: Boolean) {
        state = state.copy(
            isCardPayment = isCard,
            piutangTrx = state.piutangTrx.copy(cara = if (isCard) NON_TUNAI else TUNAI, bank = null),
            focusTarget = if (isCard) PenerimaanPiutangState.FocusTarget.NON_TUNAI else state.focusTarget
        )
    }

    fun onBankSelected(edc: EDCModel) {
        state = state.copy(piutangTrx = state.piutangTrx.copy(bank = edc.noAccount))
    }

    fun onKeteranganChanged(value: String) {
        state = state.copy(piutangTrx = state.piutangTrx.copy(keterangan = value))
    }

    fun saveTransaction() {
        val trx = state.piutangTrx
        // Checks run in order: customer, invoice, an amount above 0, an amount within the invoice
        // remainder, and then a bank for non-cash. The first failing check shows a warning and
        // stops the save.
        val customer = state.selectedCustomer ?: return toast("Customer harus dipilih", ToastLevel.Warning)
        when {
            state.selectedFaktur == null -> return toast("Faktur harus dipilih", ToastLevel.Warning)
            trx.bayar <= 0.0 -> return toast("Jumlah bayar harus diisi", ToastLevel.Warning)
            // The 0.005 margin absorbs floating-point rounding. With a remainder of 100000.00, an
            // amount of 100000.004 passes and 100000.01 is rejected.
            trx.bayar > state.sisaFakturAwal + 0.005 -> return toast("Jumlah bayar melebihi sisa piutang", ToastLevel.Warning)
            state.isCardPayment && trx.bank.isNullOrBlank() -> return toast("Bank / EDC harus dipilih", ToastLevel.Warning)
        }
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                // The date is refreshed to the moment of saving, not the moment the form was
                // opened.
                repository.savePayment(trx.copy(tanggal = DateTimeUtils.getCurrentDateTimeString()))
                // The upload runs in its own coroutine with its errors dropped, so a failed upload
                // does not turn the already saved payment into an error toast.
                scope.launch { runCatching { repository.uploadUnsynced() } }
                toast("Penerimaan piutang berhasil disimpan", ToastLevel.Success)
                // A new payment number is created. selectCustomer then refills the same customer
                // and reloads its now smaller balance and invoice list.
                state = state.copy(piutangTrx = newPayment(), isCardPayment = false)
                selectCustomer(customer, announceEmpty = false)
                loadHistory()
            } catch (e: Exception) {
                toast(e.message ?: "Gagal menyimpan", ToastLevel.Danger)
            } finally {
                // Runs after both success and failure, so the save button never stays in its
                // loading state.
                state = state.copy(isSaving = false)
            }
        }
    }

    fun deleteHistory(item: PiutangModel) = setDeleted(item, true)

    fun undeleteHistory(item: PiutangModel) = setDeleted(item, false)

    private fun setDeleted(item: PiutangModel, deleted: Boolean) {
        // The change is handed to auth.check as a block, and the delete or undelete runs only from
        // there.
        auth.check {
            scope.launch {
                try {
                    // true marks the payment with this noTrx as deleted, and false restores it.
                    repository.deleteTransaction(item.noTrx, deleted)
                    scope.launch { runCatching { repository.uploadUnsynced() } }
                    toast(if (deleted) "Data telah diHapus" else "Data telah di-Undelete", ToastLevel.Success)
                    // The open customer is reloaded because deleting or restoring a payment
                    // changes its balances.
                    state.selectedCustomer?.let { selectCustomer(it, announceEmpty = false) }
                    loadHistory()
                } catch (e: Exception) {
                    toast(e.message ?: "Gagal menyimpan", ToastLevel.Danger)
                }
            }
        }
    }

    fun loadHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            // The filter label is mapped to a date filter, and the start and end dates are passed
            // along for the custom case.
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            // On failure the old history list stays and an error toast is set.
            state = try {
                val page = repository.getHistory(state.searchTerm, state.currentPage, PAGE_SIZE, range.from, range.to)
                state.copy(historyList = page.items, totalPages = page.totalPages, totalSum = page.totalSum, isLoading = false)
            } catch (e: Exception) {
                state.copy(isLoading = false, toastMessage = "Gagal memuat histori", toastLevel = ToastLevel.Danger)
            }
        }
    }

    fun onSearchTermChanged(value: String) {
        // A new search term only resets the page to 1. The list reloads when the filter bar's
        // search action calls loadHistory.
        state = state.copy(searchTerm = value, currentPage = 1)
    }

    fun onDateFilterChanged(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }

    fun onStartDateChanged(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // Changing a date reloads the list only under the "Custom" filter, the only filter that
        // uses these dates.
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onPageChanged(page: Int) {
        // The page is kept within 1..totalPages, so with 5 pages a request for page 7 loads page
        // 5.
        state = state.copy(currentPage = page.coerceIn(1, state.totalPages))
        loadHistory()
    }

    fun updateFocusTarget(target: PenerimaanPiutangState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    /**
     * Clears the message once shown, so the same message can appear again later.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    private companion object {
        /**
         * PAGE_SIZE is the number of history rows per page. TUNAI and NON_TUNAI are the values
         * written into the payment's cara.
         */
        const val PAGE_SIZE = 20
        const val TUNAI = "TUNAI"
        const val NON_TUNAI = "NON TUNAI"
    }
}
