/*
 * Immutable state for the hutang payment screen, holding progress flags, the current HutangModel,
 * the supplier and faktur selection with before and after balances, a filtered and paged history
 * with its total, and a pending toast and focus request. As a data class, it is updated only by
 * copying it with changed values.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel

/**
 * Every field has a default, so PembayaranHutangState() is a usable starting state: all flags
 * false, balances at zero, the history filter on "Hari Ini" (the first entry of
 * historyDateOptions), and paging at page 1 of 1.
 */
data class PembayaranHutangState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isSearching: Boolean = false,
    val isCardPayment: Boolean = false,
    val hutangTrx: HutangModel = HutangModel("", ""),
    val selectedSupplier: SupplierModel? = null,
    val selectedFaktur: BeliHeadModel? = null,
    val listFaktur: List<BeliHeadModel> = emptyList(),
    val saldoAwal: Double = 0.0,
    val saldoAkhir: Double = 0.0,
    val sisaFakturAwal: Double = 0.0,
    val sisaFakturAkhir: Double = 0.0,
    val historyList: List<HutangModel> = emptyList(),
    val totalSum: Double = 0.0,
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Tahun Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
    val focusTarget: FocusTarget? = null,
    val authState: AuthState = AuthState()
) {
    /**
     * Fields a focus request can point at. focusTarget defaults to null, meaning no focus is
     * requested.
     */
    enum class FocusTarget {
        KODE_SUPPLIER, JUMLAH, NON_TUNAI, KETERANGAN, FAKTUR
    }
}
