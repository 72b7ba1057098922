/*
 * Drives a stock-count screen through one Compose-observed state object that every method replaces
 * with an updated copy. Construction loads the location list and starts a blank count. Entering an
 * item code and calling cekBarang fills in the item's current stock and unit cost at the chosen
 * location, and each counted-quantity edit recomputes the difference and its value. Saving writes
 * locally first, starts a background sync, then resets the form and reloads the date-filtered
 * history. Delete and undelete run through checkAuthorization, which either runs them at once or
 * holds them until another user's password is confirmed.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Fields are ready once constructed: the init block starts the location load and the first blank
 * transaction, so callers only read state and call the handlers.
 */
class StockOpnameViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    /**
     * Launched work starts on the main dispatcher, so state writes happen on the UI thread; the
     * SupervisorJob keeps one failed child, such as the background sync, from cancelling the other
     * launches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ============ LOKAL REPOSITORY ============
    private val localStockOpnameRepository
        get() = repositorySwitcher.localStockOpnameRepository

    // ============ END LOKAL REPOSITORY ============

    // ============ DELEGATED PROPERTIES (Switch otomatis via RepositorySwitcher) ============
    private val stockOpnameRepository
        get() = repositorySwitcher.stockOpnameRepository

    /**
     * These getters ask the switcher again on every use, so a switch between local and cloud
     * repositories applies to the next call without rebuilding the view model.
     */
    private val lokasiRepository
        get() = repositorySwitcher.lokasiRepository

    private val barangRepository
        get() = repositorySwitcher.barangRepository

    // ============ END DELEGATED PROPERTIES ============

    var state by mutableStateOf(StockOpnameState())
        private set

    /**
     * Holds the action waiting for approval; closeAuth and a successful confirmAuth clear it, and
     * a second checkAuthorization before approval replaces it, so only the latest action can run.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * Runs the action synchronously when the session's access includes "Editing"; a null access
     * counts as no permission, so the action is parked and the popup opens with no user, an empty
     * password and no error.
     */
    fun checkAuthorization(action: () -> Unit) {
        val currentHakAkses = sessionManager.currentHakAkses
        if (currentHakAkses != null && currentHakAkses.hasPermission("Editing")) {
            action()
        } else {
            pendingAuthAction = action
            scope.launch {
                // Tanpa hak edit: minta otorisasi lewat popup
                state = state.copy(authState = state.authState.copy(
                    isShowAuthPopup = true,
                    selectedAuthUser = null,
                    authPasswordInput = "",
                    authErrorMessage = null
                ))
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(
            selectedAuthUser = user
        ))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(
            authPasswordInput = value
        ))
    }

    fun closeAuth() {
        pendingAuthAction = null
        state = state.copy(authState = state.authState.copy(
            isShowAuthPopup = false
        ))
    }

    /**
     * Returns without effect if no user is picked. The user's stored password must equal the typed
     * text exactly; on a mismatch the popup stays open, the error shows and the parked action is
     * kept for another try.
     */
    fun confirmAuth() {
        val user = state.authState.selectedAuthUser ?: return
        if (user.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(
                isShowAuthPopup = false
            ))
            // The pending slot is cleared before invoking, so an action that itself parks a new
            // action through checkAuthorization is not wiped afterwards.
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(
                authErrorMessage = "Password salah"
            ))
        }
    }

    /**
     * Both calls only launch coroutines; each later copy reads the state current at that moment,
     * so the location fields and the new opname do not overwrite each other.
     */
    init {
        loadInitialData()
        newTransaction()
    }

    private fun loadInitialData() {
        scope.launch {
            // Otomatis dari repository (bisa local atau cloud)
            val rawList = lokasiRepository.getLokasiList()
            // An empty list leaves the existing location fields unchanged; otherwise the first
            // location's code becomes the selection.
            if (rawList.isNotEmpty()) {
                state = state.copy(
                    listLokasi = rawList,
                    selectedLokasi = rawList.firstOrNull()?.kode
                )
            }
        }
    }

    /**
     * Builds a fresh record with a random UUID id, a generated SO number, all quantities zero and
     * the session user as creator, clears the item-code input and sends focus back to it.
     */
    fun newTransaction() {
        scope.launch {
            val newId = UUID.randomUUID().toString()
            val newNo = IdGenerator.generateTrxNo(TransactionType.STOCK_OPNAME)
            val currentDate = DateTimeUtils.getCurrentDateTimeString()
            val currentUserId = sessionManager.userId
            
            state = state.copy(
                opname = StockOpnameModel(
                    id = newId,
                    noSO = newNo,
                    tanggal = currentDate,
                    sebelum = 0.0,
                    sekarang = 0.0,
                    selisih = 0.0,
                    hpp = 0.0,
                    total = 0.0,
                    createBy = currentUserId
                ),
                kodeBarang = "",
                focusTarget = StockOpnameState.FocusTarget.KODE_BARANG
            )
        }
    }

    fun onLokasiChanged(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun onKodeBrgChanged(kode: String) {
        state = state.copy(kodeBarang = kode)
    }

    fun cekBarang() {
        val kode = state.kodeBarang
        val lokasi = state.selectedLokasi
        // Validation runs before any coroutine, so a blank code or a missing location only raises
        // a warning toast and no lookup happens.
        if (kode.isBlank() || lokasi.isNullOrBlank()) {
            state = state.copy(toastMessage = "Kode Barang dan Lokasi harus diisi", toastLevel = ToastLevel.Warning)
            return
        }

        scope.launch {
            state = state.copy(isLoading = true)
            // Any exception from the lookup is handled exactly like a missing item and ends in the
            // "Barang tidak ditemukan" toast.
            val barang = try {
                val targetId = state.selectedLokasi ?: "TK"
                barangRepository.getVBarangByKodeAndLokasi(kode, targetId)
            } catch (e: Exception) { null }

            if (barang != null) {
                // Missing stock or cost count as zero. The counted quantity starts equal to the
                // recorded stock, so the difference is 0 until the user edits it, and focus moves
                // to that field.
                val stok = barang.stok ?: 0.0
                state = state.copy(
                    opname = state.opname.copy(
                        kodeBarang = kode,
                        namaBarang = barang.nama,
                        sebelum = stok,
                        sekarang = stok,
                        hpp = barang.hpp ?: 0.0,
                        idLokasi = lokasi
                    ),
                    isLoading = false,
                    focusTarget = StockOpnameState.FocusTarget.SEKARANG
                )
                // Recomputes right away so the difference and total belong to the newly loaded
                // item, not the previous one.
                hitung()
            } else {
                state = state.copy(isLoading = false, toastMessage = "Barang tidak ditemukan", toastLevel = ToastLevel.Danger)
            }
        }
    }

    fun onSekarangChanged(value: Double) {
        state = state.copy(opname = state.opname.copy(sekarang = value))
        hitung()
    }

    fun onKeteranganChanged(value: String) {
        state = state.copy(opname = state.opname.copy(keterangan = value))
    }

    /**
     * Difference is counted minus recorded, and total is that difference times unit cost: recorded
     * 10, counted 7, cost 2500 gives difference -3 and total -7500, so a shortage is negative.
     */
    private fun hitung() {
        val sebelum = state.opname.sebelum ?: 0.0
        val sekarang = state.opname.sekarang ?: 0.0
        val hpp = state.opname.hpp ?: 0.0
        val selisih = sekarang - sebelum
        val total = selisih * hpp

        state = state.copy(
            opname = state.opname.copy(
                selisih = selisih,
                total = total
            )
        )
    }

    fun saveTransaction() {
        val trx = state.opname
        if (trx.kodeBarang.isNullOrBlank()) {
            state = state.copy(toastMessage = "Pilih barang terlebih dahulu", toastLevel = ToastLevel.Warning)
            return
        }
        // A count equal to the recorded stock is never saved; it only shows an info toast.
        if (trx.selisih == 0.0) {
            state = state.copy(toastMessage = "Tidak ada perubahan stok", toastLevel = ToastLevel.Info)
            return
        }

        state = state.copy(isSaving = true)
        val currentDate = DateTimeUtils.getCurrentDateTimeString()
        // The date is refreshed to the save moment, and the location comes from the current
        // selection rather than the one captured during the lookup.
        val finalTrx = trx.copy(
            tanggal = currentDate,
            idLokasi = state.selectedLokasi
        )

        scope.launch {
            try {
                // 1. Selalu simpan ke LOKAL dulu
                localStockOpnameRepository.saveTransaction(finalTrx)

                // 2. Sinkronisasi di latar belakang
                scope.launch { runCatching { stockOpnameRepository.syncPending() } }

                state = state.copy(
                    toastMessage = "Stock Opname berhasil disimpan",
                    toastLevel = ToastLevel.Success
                )
                newTransaction()
                loadHistory()
            } catch (e: Exception) {
                // Only a failure up to the local save lands here; the toast carries the exception
                // message, and finally clears isSaving on both paths.
                state = state.copy(toastMessage = "Gagal menyimpan: ${e.message}", toastLevel = ToastLevel.Danger)
            } finally {
                state = state.copy(isSaving = false)
            }
        }
    }

    /**
     * The range comes from the filter label, today's date in the system time zone and the custom
     * start and end; a null page result shows a failure toast, and null items become an empty
     * list.
     */
    fun loadHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            val tz = kotlinx.datetime.TimeZone.currentSystemDefault()
            val today = Clock.System.now().toLocalDateTime(tz).date
            val dateRange = resolveDateRange(
                mapLabelToDateFilter(state.historyDateFilter), today,
                state.historyStartDate, state.historyEndDate
            )
            val result = localStockOpnameRepository.getPagedHistory(
                state.searchTerm, state.currentPage, fromDate = dateRange.from, toDate = dateRange.to
            )
            state = if (result != null) {
                state.copy(listHistory = result.items ?: emptyList(), isLoading = false, totalPages = result.totalPages)
            } else {
                state.copy(isLoading = false, toastMessage = "Gagal memuat histori", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Only stores the term; the page is not reset and nothing reloads until loadHistory is called.
     */
    fun onSearchTermChanged(value: String) {
        state = state.copy(
            searchTerm = value
        )
    }

    fun onDateFilterChanged(filter: String) {
        state = state.copy(
            historyDateFilter = filter,
            currentPage = 1
        )
        loadHistory()
    }

    fun onStartDateChanged(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // The date and page reset are always stored, but history reloads only while the filter
        // label is exactly "Custom".
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") loadHistory()
    }

    /**
     * Requires authorization, then marks the record deleted in the local repository first and the
     * switched repository second; history reloads only if both calls return normally.
     */
    fun deleteHistory(item: StockOpnameModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch {
                try {
                    localStockOpnameRepository.deleteTransaction(item.noSO, true)
                    stockOpnameRepository.deleteTransaction(item.noSO, true)
                    state = state.copy(
                        toastMessage = "Data telah diHapus",
                        toastLevel = ToastLevel.Success
                    )
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Gagal menghapus: ${e.message}", toastLevel = ToastLevel.Danger)
                } finally {
                    state = state.copy(isSaving = false)
                }
            }
        }
    }

    /**
     * Same path as deleteHistory with the flag set to false, clearing the deleted mark in both
     * repositories.
     */
    fun undeleteHistory(item: StockOpnameModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch {
                try {
                    localStockOpnameRepository.deleteTransaction(item.noSO, false)
                    stockOpnameRepository.deleteTransaction(item.noSO, false)
                    state = state.copy(
                        toastMessage = "Data telah di-Undelete",
                        toastLevel = ToastLevel.Success
                    )
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Gagal undelete: ${e.message}", toastLevel = ToastLevel.Danger)
                } finally {
                    state = state.copy(isSaving = false)
                }
            }
        }
    }

    /**
     * Passing null clears any pending focus request.
     */
    fun updateFocusTarget(target: StockOpnameState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    /**
     * Only the message is cleared; toastLevel keeps its last value until the next toast sets it.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }
}
