/*
 * Drives the supplier debt-payment form and its history list as Compose state on a main-thread
 * scope. A payment moves through onKodeSupplierChanged or cekSupplier, then selectSupplier,
 * selectFaktur, onJumlahChanged and saveTransaction. Each step replaces the single immutable state
 * with a copy. Repository calls run in coroutines on the scope, and their failures become toasts
 * that stay in state until consumeToast clears them. Deleting and restoring history goes through
 * supervisor authorisation, and every successful write reloads the supplier's balance and the
 * history page.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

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
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.EDCModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.util.UUID

/**
 * Supplier debt payments (Pembayaran Hutang): pick a supplier, one of its credit purchases with an
 * open balance, and pay part or all of it in cash or through an EDC account.
 */
class PembayaranHutangViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    /**
     * A getter, not a stored value: each use reads the switcher again, so a repository swap
     * applies to the next call.
     */
    private val repository get() = repositorySwitcher.hutangRepository

    /**
     * All screen data lives in this one value, and writes replace it with a copy so Compose sees
     * each change.
     */
    var state by mutableStateOf(PembayaranHutangState())
        private set

    /** Suppliers with an open balance offered by the search, each with that balance. */
    var supplierOptions by mutableStateOf(emptyList<Pair<SupplierModel, Double>>())
        private set

    var edcList by mutableStateOf(emptyList<EDCModel>())
        private set

    /**
     * The supervisor dialog keeps its data inside state.authState, and these lambdas let
     * SupervisorAuth read and replace it.
     */
    private val auth = SupervisorAuth(sessionManager, { state.authState }, { state = state.copy(authState = it) })

    init {
        newTransaction()
        scope.launch { edcList = runCatching { repositorySwitcher.edcRepository.getEdcList() }.getOrDefault(emptyList()) }
        loadHistory()
    }

    /**
     * Clears the supplier, faktur, balances and card choice and issues a new payment. The history
     * filters and page are kept.
     */
    fun newTransaction() {
        state = state.copy(
            hutangTrx = newPayment(), selectedSupplier = null, selectedFaktur = null, listFaktur = emptyList(),
            saldoAwal = 0.0, saldoAkhir = 0.0, sisaFakturAwal = 0.0, sisaFakturAkhir = 0.0, isCardPayment = false,
            focusTarget = PembayaranHutangState.FocusTarget.KODE_SUPPLIER
        )
    }

    /**
     * Each new payment gets a random id, a new transaction number, the current time, cash as its
     * method and the logged-in user.
     */
    private fun newPayment() = HutangModel(
        id = UUID.randomUUID().toString(), noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBAYARAN_HUTANG),
        tanggal = DateTimeUtils.getCurrentDateTimeString(), cara = TUNAI, userId = sessionManager.userId
    )

    fun onKodeSupplierChanged(value: String) {
        // Typing only edits the text until it no longer matches the chosen supplier's kode. At
        // that point the supplier, fakturs and balances are dropped: with S01 chosen, typing S012
        // clears the selection.
        state = if (state.selectedSupplier == null || value == state.selectedSupplier?.kode) {
            state.copy(hutangTrx = state.hutangTrx.copy(supplier = value))
        } else {
            state.copy(
                hutangTrx = state.hutangTrx.copy(supplier = value, noBeli = null),
                selectedSupplier = null, selectedFaktur = null, listFaktur = emptyList(),
                saldoAwal = 0.0, saldoAkhir = 0.0, sisaFakturAwal = 0.0, sisaFakturAkhir = 0.0
            )
        }
    }

    /** Looks up the typed supplier kode; a blank kode opens the search instead. */
    fun cekSupplier() {
        val kode = state.hutangTrx.supplier.orEmpty().trim()
        if (kode.isEmpty()) return openSupplierSearch()
        scope.launch {
            // A lookup error is treated like a missing supplier and gives the same toast.
            val supplier = runCatching { repository.getSupplier(kode) }.getOrNull()
            if (supplier == null) toast("Supplier tidak ditemukan", ToastLevel.Danger) else selectSupplier(supplier)
        }
    }

    fun openSupplierSearch() {
        state = state.copy(isSearching = true)
        onSupplierSearch("")
    }

    fun closeSupplierSearch() {
        state = state.copy(isSearching = false)
    }

    fun onSupplierSearch(term: String) {
        // Each call starts its own load, and a failure empties the options rather than keeping the
        // old ones.
        scope.launch { supplierOptions = runCatching { repository.getSuppliersWithHutang(term) }.getOrDefault(emptyList()) }
    }

    /** Chooses [supplier] and loads its open credit purchases and balance. */
    fun selectSupplier(supplier: SupplierModel, announceEmpty: Boolean = true) {
        // The search closes before loading, and isLoading stays true until both the fakturs and
        // the balance have returned.
        state = state.copy(isSearching = false, isLoading = true)
        scope.launch {
            try {
                val faktur = repository.getOpenFaktur(supplier.kode)
                val saldo = repository.getOpenBalance(supplier.kode)
                // Choosing a supplier always resets the faktur and the amount to zero, and both
                // saldo fields start at the supplier's total open balance.
                state = state.copy(
                    selectedSupplier = supplier, listFaktur = faktur, selectedFaktur = null,
                    hutangTrx = state.hutangTrx.copy(supplier = supplier.kode, namaSupplier = supplier.nama, noBeli = null, bayar = 0.0),
                    saldoAwal = saldo, saldoAkhir = saldo, sisaFakturAwal = 0.0, sisaFakturAkhir = 0.0,
                    focusTarget = PembayaranHutangState.FocusTarget.FAKTUR, isLoading = false
                )
                // announceEmpty is false when a save or delete reloads the supplier, so paying off
                // the last faktur does not raise the no-debt toast.
                if (faktur.isEmpty() && announceEmpty) toast("Supplier tidak memiliki hutang", ToastLevel.Info)
            } catch (e: Exception) {
                state = state.copy(isLoading = false)
                toast("Gagal memuat hutang: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * A faktur with null sisa counts as zero outstanding, so saveTransaction then rejects any
     * positive amount.
     */
    fun selectFaktur(faktur: BeliHeadModel) {
        state = state.copy(
            selectedFaktur = faktur, sisaFakturAwal = faktur.sisa ?: 0.0,
            hutangTrx = state.hutangTrx.copy(noBeli = faktur.noTrx),
            focusTarget = PembayaranHutangState.FocusTarget.JUMLAH
        )
        // Re-applies the current amount so both after-payment balances match the new faktur.
        onJumlahChanged(state.hutangTrx.bayar)
    }

    /** The amount paid; the balances after the payment follow it. */
    fun onJumlahChanged(value: Double) {
        // No limit is applied here; saveTransaction checks the amount. Example: saldoAwal 500000,
        // faktur sisa 200000 and amount 50000 give 450000 and 150000.
        state = state.copy(
            hutangTrx = state.hutangTrx.copy(bayar = value),
            saldoAkhir = state.saldoAwal - value,
            sisaFakturAkhir = if (state.selectedFaktur == null) 0.0 else state.sisaFakturAwal - value
        )
    }

    fun onCardPaymentChanged(isCard: Boolean) {
        // Every switch clears the bank, so an account picked for a card payment never stays on a
        // cash one. Focus moves to the bank field only when switching to card.
        state = state.copy(
            isCardPayment = isCard,
            hutangTrx = state.hutangTrx.copy(cara = if (isCard) NON_TUNAI else TUNAI, bank = null),
            focusTarget = if (isCard) PembayaranHutangState.FocusTarget.NON_TUNAI else state.focusTarget
        )
    }

    fun onBankSelected(edc: EDCModel) {
        state = state.copy(hutangTrx = state.hutangTrx.copy(bank = edc.noAccount))
    }

    fun onKeteranganChanged(value: String) {
        state = state.copy(hutangTrx = state.hutangTrx.copy(keterangan = value))
    }

    /**
     * Checks run in order, and the first failure shows a warning and stops: supplier, faktur, a
     * positive amount, an amount within the faktur's sisa, then a bank for card payments.
     */
    fun saveTransaction() {
        val trx = state.hutangTrx
        val supplier = state.selectedSupplier ?: return toast("Supplier harus dipilih", ToastLevel.Warning)
        when {
            state.selectedFaktur == null -> return toast("Faktur harus dipilih", ToastLevel.Warning)
            trx.bayar <= 0.0 -> return toast("Jumlah bayar harus diisi", ToastLevel.Warning)
            // The 0.005 margin absorbs floating-point rounding: with sisa 100000.0, an amount of
            // 100000.004 passes but 100000.01 is rejected.
            trx.bayar > state.sisaFakturAwal + 0.005 -> return toast("Jumlah bayar melebihi sisa hutang", ToastLevel.Warning)
            state.isCardPayment && trx.bank.isNullOrBlank() -> return toast("Bank / EDC harus dipilih", ToastLevel.Warning)
        }
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                // The time is taken at save, so a form left open does not keep the time it was
                // opened.
                repository.savePayment(trx.copy(tanggal = DateTimeUtils.getCurrentDateTimeString()))
                // The upload runs in its own coroutine and its errors are swallowed, so a sync
                // failure never turns a saved payment into an error toast.
                scope.launch { runCatching { repository.uploadUnsynced() } }
                toast("Pembayaran hutang berhasil disimpan", ToastLevel.Success)
                // A new number is issued before the reload so the next payment gets its own noTrx,
                // and the supplier stays selected.
                state = state.copy(hutangTrx = newPayment(), isCardPayment = false)
                selectSupplier(supplier, announceEmpty = false)
                loadHistory()
            } catch (e: Exception) {
                toast(e.message ?: "Gagal menyimpan", ToastLevel.Danger)
            } finally {
                state = state.copy(isSaving = false)
            }
        }
    }

    fun deleteHistory(item: HutangModel) = setDeleted(item, true)

    fun undeleteHistory(item: HutangModel) = setDeleted(item, false)

    private fun setDeleted(item: HutangModel, deleted: Boolean) {
        // The change is handed to auth.check as a block instead of being run here, which ties it
        // to the supervisor authorisation flow.
        auth.check {
            scope.launch {
                try {
                    repository.deleteTransaction(item.noTrx, deleted)
                    scope.launch { runCatching { repository.uploadUnsynced() } }
                    toast(if (deleted) "Data telah diHapus" else "Data telah di-Undelete", ToastLevel.Success)
                    state.selectedSupplier?.let { selectSupplier(it, announceEmpty = false) }
                    loadHistory()
                } catch (e: Exception) {
                    toast(e.message ?: "Gagal menyimpan", ToastLevel.Danger)
                }
            }
        }
    }

    /**
     * Filter, dates, term and page are read from state when the coroutine runs, so callers update
     * state before calling this.
     */
    fun loadHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            val range = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), customFrom = state.historyStartDate, customTo = state.historyEndDate
            )
            state = try {
                val page = repository.getHistory(state.searchTerm, state.currentPage, PAGE_SIZE, range.from, range.to)
                state.copy(historyList = page.items, totalPages = page.totalPages, totalSum = page.totalSum, isLoading = false)
            } catch (e: Exception) {
                // A failure keeps the previous rows and sets the toast within the same copy.
                state.copy(isLoading = false, toastMessage = "Gagal memuat histori", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Resets to page 1 but does not reload; the list changes on the next loadHistory call.
     */
    fun onSearchTermChanged(value: String) {
        state = state.copy(searchTerm = value, currentPage = 1)
    }

    fun onDateFilterChanged(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }

    fun onStartDateChanged(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // Dates reload the list only while the Custom period is chosen. Otherwise they are stored
        // for when it is chosen.
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onPageChanged(page: Int) {
        // Clamps to the valid pages: with 5 pages, 7 becomes 5 and 0 becomes 1.
        state = state.copy(currentPage = page.coerceIn(1, state.totalPages))
        loadHistory()
    }

    fun updateFocusTarget(target: PembayaranHutangState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun onAuthUserSelected(user: UserEntity) = auth.onUserSelected(user)
    fun onAuthPasswordChange(value: String) = auth.onPasswordChange(value)
    fun confirmAuth() = auth.confirm()
    fun closeAuth() = auth.close()

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    /**
     * Only one toast is held, so a newer one replaces an older one that has not been consumed.
     */
    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    /**
     * PAGE_SIZE is the number of history rows per page. TUNAI and NON_TUNAI are the values written
     * to cara.
     */
    private companion object {
        const val PAGE_SIZE = 20
        const val TUNAI = "TUNAI"
        const val NON_TUNAI = "NON TUNAI"
    }
}
