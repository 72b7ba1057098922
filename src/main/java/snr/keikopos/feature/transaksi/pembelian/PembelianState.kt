package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel

/**
 * Immutable screen state for the purchase form. The totals below are getters, recomputed from
 * cartItems and beliHead on every read, so they always follow the cart. totalSum, bayarSum and
 * sisaSum are stored values and are set apart from those getters.
 */
data class PembelianState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isCardPayment: Boolean = false,
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,

    // Form Data
    val beliHead: BeliHeadModel = BeliHeadModel(""),
    val cartItems: List<BeliDetailModel> = emptyList(),
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",
    
    // New Item Form State
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHPP: Double = 0.0,
    val inputDiscount: Double = 0.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,
    

    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,

    // Modals
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val isSupplierInfoExpanded: Boolean = false,
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val showPriceUpdateModal: Boolean = false,
    val focusRequesterTarget: FocusTarget? = null,
    val newHargaJual: Double = 0.0,
    val newHargaGrosir: Double? = null,
    val newHargaSpecial: Double? = null,
    val initialHPP: Double = 0.0,
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "1",
    val editHPPInput: String = "0",
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val isEditingPriceUpdate: Boolean = false,
    val authState: AuthState = AuthState(),
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    
    val inputJatuhTempoDays: Int = 0,

    // Summary values
    val totalSum: Double = 0.0,
    val bayarSum: Double = 0.0,
    val sisaSum: Double = 0.0,
    val ppnRate: Double = 0.0,
    
    // History Date Filter
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val pendingAddBarangKode: String? = null,
    val showBarcodeAfterSave: Boolean = false,
    val lastSavedItems: List<BeliDetailModel> = emptyList()
) {
    // Names the input field that should receive focus next; None means no field is requested.
    enum class FocusTarget {
        None, Barcode, Qty, HPP, DiscAkhir, Tunai, NonTunai, HargaJual, JatuhTempo, Satuan
    }
    // Null subtotals count as zero, and an empty cart gives 0.0.
    val subtotalAll: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    val discountAll: Double get() = cartItems.sumOf { it.subDiscount ?: 0.0 }
    // Only items whose bkp is exactly 1 count as taxable; a null bkp is treated as 0 and left out.
    // Each line counts net of its own discount, e.g. subTotal 10000 with subDiscount 1000 adds
    // 9000.
    val dpp: Double get() = cartItems.filter { (it.bkp ?: 0) == 1 }.sumOf { (it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0) }
    // ppnRate is a percentage, e.g. rate 11 on a dpp of 9000 gives 990. A rate of zero or below
    // yields no tax at all.
    val ppnAmount: Double get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0
    val grandTotal: Double get() = subtotalAll - (beliHead.discAkhir ?: 0.0)
    // Tax is added on top of the header-discounted total rather than being included in it.
    val totalBayar: Double get() = grandTotal + ppnAmount
    // Both payment fields are taken off the total, so the result goes negative when the tunai and
    // nonTunai payments exceed totalBayar.
    val sisa: Double get() = totalBayar - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)
}
