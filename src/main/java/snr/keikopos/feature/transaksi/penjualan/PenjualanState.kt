/*
 * Holds the whole state of the point-of-sale sales screen as one immutable value: typed inputs,
 * dialog flags, the cart, the customer, payments, PPOB and top-up data, history filters and the
 * void flow. The money figures are not stored. They are derived on each read from cartItems and
 * the payment strings. The item lines give subtotal, discountTotal and the taxable base dpp. dpp
 * and ppnRate give ppnAmount, and grandTotal takes the discounts off. totalBayar adds the tax back
 * on, and kembali compares the entered payments against totalBayar.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

data class PenjualanState(
    // Input State
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "",

    // Modals & Dialogs
    val isFindBarangVisible: Boolean = false,
    val isFindCustomerVisible: Boolean = false,
    val isAddCustomerVisible: Boolean = false,
    val isFindMopulVisible: Boolean = false,
    val isEditItemVisible: Boolean = false,
    val isPrepaidListVisible: Boolean = false,
    val prepaidList: List<MopulPrepaidModel> = emptyList(),
    val isFetchingPrepaidList: Boolean = false,
    val isPostpaidListVisible: Boolean = false,
    val postpaidList: List<MopulPostpaidModel> = emptyList(),
    val isFetchingPostpaidList: Boolean = false,
    val selectedPostpaidItem: MopulPostpaidModel? = null,
    val selectedPrepaidItem: MopulPrepaidModel? = null,
    val isPostpaidDetailVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "1",
    val editHargaInput: String = "",
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,

    // Transaction Data
    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),
    
    // Customer & Payment
    val customerKode: String = "000",
    val customerNama: String = "UMUM",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null,
    val noTrx: String = "",

    // History & Filter
    val showHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "No. Transaksi",
    val historySearchCategories: List<String> = listOf("No. Transaksi", "Customer"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,

    // Lokasi & Satuan
    val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    
    // Payment Inputs
    val isCardPayment: Boolean = false,
    val cashInput: String = "0",
    val cardInput: String = "0",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "0",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",

    // IAK / PPOB State
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",

    // Confirmation Dialogs
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null,

    // Change Modal
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,

    // Underpaid Confirmation Modal
    val showUnderpaidConfirmation: Boolean = false,

    // Pending Save Modal
    val isPendingSaveVisible: Boolean = false,

    val mopulSaldo: String = "",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val mopulRefId: String = "",
    val selectedService: String = "Prabayar",
    val selectedServiceCode: String = "",
    val selectedCategory: String = "Prabayar",
    val availableServices: List<Pair<String, String>> = emptyList(),
    val isPostpaidCategory: Boolean = false,
    val itemDiscInput: String = "0",
    val activeBarang: v_BarangModel? = null,
    val activeKonversi: Double? = null,
    val isScanProcessing: Boolean = false,

    val autoQty: Boolean = true,
    val autoDisc: Boolean = true,

    val manualPrice: Boolean = false,

    // PPN summary — all items with BKP = 1 are taxable
    val ppnRate: Double = 0.0,

    // Keyboard Navigation & Focus
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val activeFocus: FocusTarget = FocusTarget.None,
    val isCustomerInfoExpanded: Boolean = false,
    val isPpobExpanded: Boolean = true,

    // Auth & upgrade dialog
    val authState: AuthState = AuthState(),
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,

    // Save confirmation modal — pick Simpan vs Simpan Pending
    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,

    // Void flow
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "VOID",
    val voidTargetNoTrx: String = "",
    val voidPreview: VoidPreviewData? = null,
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPinError: String? = null,
    val voidTargetIndex: Int = -1,
    val isCheckingVoid: Boolean = false,
    val alertMessage: String? = null,
    val voidTransactionDiscount: Boolean = false,
    val voidDiscountOverride: Boolean = false,
    val voidDiscountAmount: String = "",
    val refundOnlyDiscount: Boolean = false,
    val voidItemDiscountAmount: String = "",
    // "VOID_TRANSACTION" (a sale older than the void time limit) or "DISCOUNT" (a discount over
    // maxDiscountUser percent): what the supervisor PIN is asked for.
    val pendingAuthAction: String? = null,
    val maxDiscountUser: Double = 10.0,
    val isProcessingPayment: Boolean = false,

    // Add customer sheet
    val newCustomerName: String = "",
    val newCustomerPhone: String = ""
) {
    // Names the input fields that keyboard navigation can move between. focusRequesterTarget and
    // activeFocus both start at None.
    enum class FocusTarget {
        None, Kode, Qty, Harga, Satuan, Disc, Cash, Card, Customer, DiscAkhir, NoHp, Bank, NoKartu, History, Simpan, Cetak, Pending
    }
    // Adds up every cart line's SubTotal and counts a null as 0, so an empty cart gives 0.0. No
    // discount is taken off at this step.
    val subtotal: Double get() = cartItems.sumOf { it.SubTotal ?: 0.0 }
    // The item discounts together; grandTotal subtracts them, and dpp subtracts each taxable
    // item's own discount.
    val discountTotal: Double get() = cartItems.sumOf { it.SubDiscount ?: 0.0 }
    // Only lines whose Bkp equals 1 count, and each one counts net of its own discount. A taxable
    // line of 10000 with a 1000 discount and a non-taxable line of 5000 give a dpp of 9000. The
    // final discount from discAkhirInput does not lower dpp.
    val dpp: Double get() = cartItems.filter { it.Bkp == 1 }
        .sumOf { (it.SubTotal ?: 0.0) - (it.SubDiscount ?: 0.0) }
    // The tax is ppnRate percent of dpp, so a rate of 11 on a dpp of 9000 gives 990. A rate of
    // zero or below gives no tax at all.
    val ppnAmount: Double get() = if (ppnRate > 0.0) dpp * ppnRate / 100.0 else 0.0
    // The item discounts and the final discount (discAkhirInput) are taken off here. With
    // subtotal 15000, item discounts 0 and final discount 500, this gives 14500.
    val grandTotal: Double get() = subtotal - discountTotal - (discAkhirInput.toDoubleLocale())
    // PPN is added after all the discounts. With the lines above, subtotal is 15000, item
    // discounts are 1000 and a final discount of 500 leaves grandTotal at 13500. Adding the 990
    // tax makes totalBayar 14490.
    val totalBayar: Double get() = grandTotal + ppnAmount
    // Cash, card and point payments are summed, and totalBayar is subtracted from the sum. Paying
    // 10000 in cash and 5000 by card against 14490 gives 510 in change. Paying less than
    // totalBayar gives a negative value.
    val kembali: Double get() = (cashInput.toDoubleLocale() + cardInput.toDoubleLocale() + pointPayInput.toDoubleLocale()) - totalBayar
}
