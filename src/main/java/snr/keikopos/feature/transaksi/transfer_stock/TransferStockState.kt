/*
 * Holds, as one immutable value, everything a stock transfer screen shows: the transaction number
 * and date, the source and destination locations, the item being entered with its unit and
 * conversion factor, the cart of detail lines, toasts, dialogs, and the history list with its
 * filters. FocusTarget names the input field that gets focus next.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.v_BarangModel

/**
 * Every field has a default, so a new screen starts from TransferStockState() and each change
 * produces a modified copy(). The defaults set the quantity to "1", the conversion factor to 1.0
 * and deleteTargetIndex to -1, which no list position can match.
 */
data class TransferStockState(
    val noTrx: String = "", val tanggal: String = "", val availableLokasi: List<String> = emptyList(),
    val lokasiModels: List<LokasiModel> = emptyList(), val lokasiAsal: String = "", val lokasiTujuan: String = "",
    val kodeInput: String = "", val kodeInputRefresh: Int = 0, val qtyInput: String = "1",
    val activeBarang: v_BarangModel? = null, val activeBarangDetail: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(), val selectedSatuan: String = "",
    val konversi: Double = 1.0, val cartItems: List<TransferStockDetailModel> = emptyList(),
    val keterangan: String = "", val toastMessage: String? = null, val toastLevel: ToastLevel = ToastLevel.Info,
    val isSaving: Boolean = false, val isLoading: Boolean = false, val isFindBarangVisible: Boolean = false,
    val isScannerVisible: Boolean = false,
    val showConfirmDelete: Boolean = false,
    val deleteTargetIndex: Int = -1,
    val showSuccessModal: Boolean = false,
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val showHistory: Boolean = false,
    val historyList: List<TransferStockHeadModel> = emptyList(),
    val historyDetails: Map<String, List<TransferStockDetailModel>> = emptyMap(),
    val selectedHistoryItem: TransferStockHeadModel? = null ,
    val historySearchQuery: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val showConfirmDeleteHistory: Boolean = false,
    val deleteHistoryTarget: TransferStockHeadModel? = null,
)

/** The input field the screen moves the focus to next; None once it has moved. */
enum class FocusTarget { None, Kode, Satuan, Qty }
