/*
 * Holds one immutable snapshot of the screen: visibility flags, paged history with its filters,
 * the cart and its header, the item being entered, and modal contents. Changes are made by copying
 * with new values. The getters at the end compute the totals from cartItems, ppnRate and the
 * header's nonTunai on each read, so those totals never need to be stored or kept in step.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * Every field has a default, so a bare constructor call gives an empty cart, page 1 and the "Hari
 * Ini" date filter.
 */
data class ReturJualState(
    // UI Visibility
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isCardPayment: Boolean = false,

    // MASTER HISTORY LISTING (TAMPILAN RIWAYAT)
    val historyResult: PagedResultModel<ReturJualHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,

    // KASIR INPUT & CART
    val returHead: ReturJualHeadModel = ReturJualHeadModel(
        id = "",
        noTrx = ""
    ),
    val cartItems: List<ReturJualModel> = emptyList(),

    // LOKASI MASTER
    val listCustomer: List<CustomerModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    // INPUT BARANG (SUDUT KASIR)
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: v_BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // ALERT & INTERACTIVE MODALS
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val showDetailModal: Boolean = false,
    val selectedDetail: ReturJualHeadModel? = null,
    val listDetailItems: List<ReturJualModel> = emptyList(),
    val isCustomerInfoExpanded: Boolean = true,
    val showFindBarangModal: Boolean = false,

    // UI FOCUS CONTROL
    val focusRequesterTarget: FocusTarget? = null,
    val totalSum: Double = 0.0,

    // HISTORY FILTER
    val historyDateFilter: String = "Hari Ini", // "Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",

    // EXPANDABLE HISTORY PANEL
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),

    val authState: AuthState = AuthState(),

    val ppnRate: Double = 0.0
) {
    // Names the input that focusRequesterTarget points at; a null field holds no target at all.
    enum class FocusTarget {
        None, Barcode, Qty, Harga, Satuan, 
    }

    // Only lines with bkp equal to 1 count, and a null subHarga adds 0.
    val dpp: Double
        get() = cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }

    // A ppnRate of zero or below gives no tax. Example: dpp 100 at rate 11 gives 11.
    val ppnAmount: Double
        get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0

    // Sums every line, taxed or not. Lines of 100 (bkp 1) and 50 (bkp 0) give 150.
    val grandTotal: Double
        get() = cartItems.sumOf { it.subHarga ?: 0.0 } 

    // With the lines above, this is 150 + 11 = 161.
    val totalBayar: Double
        get() = grandTotal + ppnAmount

    val nonTunai: Double
        get() = returHead.nonTunai ?: 0.0

    // Goes below zero when nonTunai is larger than totalBayar. A nonTunai of 61 against 161 leaves
    // 100.
    val tunaiComputed: Double
        get() = totalBayar - nonTunai
}
