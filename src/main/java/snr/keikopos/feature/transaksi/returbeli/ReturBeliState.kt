/*
 * Holds the whole screen state for a return transaction as one immutable value: history paging and
 * filters, the header and cart being edited, master lists, the item being typed in, toasts, modals
 * and focus. Totals are not stored; the getters recompute them from cartItems, ppnRate and the
 * header's non-cash amount on each read, so every copy of the state stays consistent.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliDetailModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.SupplierModel

/**
 * Every field has a default, so a no-argument instance is an empty transaction; the default
 * historyDateFilter is one of historyDateOptions.
 */
data class ReturBeliState(
    // UI Flags
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isCardPayment: Boolean = false,

    // History Data
    val historyResult: PagedResultModel<ReturBeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,

    // Active Transaction
    val returHead: ReturBeliHeadModel = ReturBeliHeadModel("", ""),
    val cartItems: List<ReturBeliModel> = emptyList(),

    // Masters
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    // Input Item (Current)
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // Notification & Feedback
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,

    // Modals & Expansions
    val showDetailModal: Boolean = false,
    val selectedDetail: ReturBeliHeadModel? = null,
    val listDetailItems: List<ReturBeliModel> = emptyList(),
    val isSupplierInfoExpanded: Boolean = true,
    val showFindBarangModal: Boolean = false,
    val focusRequesterTarget: FocusTarget? = null,
    val totalSum: Double = 0.0,

    // Filter
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",

    // Expansion State for History List
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturBeliDetailModel>> = emptyMap(),
    val authState: AuthState = AuthState(),
    // Pengaturan Toko
    val ppnRate: Double = 0.0,
) {
    // Only items with bkp equal to 1 count here, and a null subHarga adds zero.
    val dpp get() = cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }
    // Tax applies to dpp only; a zero or negative rate gives 0, e.g. dpp 100000 at rate 11 gives
    // 11000.
    val ppnAmount get() = if (ppnRate > 0) dpp * ppnRate / 100 else 0.0
    // Sums every item, whether bkp is 1 or not.
    val grandTotal get() = cartItems.sumOf { it.subHarga ?: 0.0 }
    // With grandTotal 150000 and ppnAmount 11000 this gives 161000.
    val totalBayar get() = grandTotal + ppnAmount   // PPN ikut ditambahkan ke total
    val nonTunai get() = returHead.nonTunai ?: 0.0
    // Not clamped, so it goes negative when nonTunai exceeds totalBayar; e.g. 161000 minus 50000
    // gives 111000.
    val tunaiComputed get() = totalBayar - nonTunai  // dihitung dari total bayar

    enum class FocusTarget {
        None, Barcode, Qty, Harga, Satuan
    }
}
