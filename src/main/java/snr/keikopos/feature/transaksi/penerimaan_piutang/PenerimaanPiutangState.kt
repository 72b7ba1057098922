package snr.keikopos.feature.transaksi.penerimaan_piutang

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel

/**
 * [PenerimaanPiutangState] → single immutable snapshot of everything the "Penerimaan Piutang Screen" renders.
 *
 * Fields specific to this screen:
 * - [historyList]        → paginated list of [PiutangModel] payment records
 * - [totalSum]           → total shown for the history list
 * - [isCardPayment]      → toggles the "Non-Tunai" input field
 * - [FocusTarget]        → controls keyboard focus between KODE_CUSTOMER, JUMLAH, KETERANGAN, FAKTUR, NON_TUNAI
 *
 * Equality (`==`) compares every field by **value**.
 */
data class PenerimaanPiutangState(

    // Async Operation Indicators
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isSearching: Boolean = false,
    val isCardPayment: Boolean = false,

    // Core Transaction Form State
    val piutangTrx: PiutangModel = PiutangModel(
        "",
        ""
    ),

    // Selected Master Objects
    val selectedCustomer: CustomerModel? = null,
    val selectedFaktur: JualHeadModel? = null,
    val listFaktur: List<JualHeadModel> = emptyList(),

    // Financial Balance Tracking
    val saldoAwal: Double = 0.0,
    val saldoAkhir: Double = 0.0,
    val sisaFakturAwal: Double = 0.0,
    val sisaFakturAkhir: Double = 0.0,

    // History / Table State
    val historyList: List<PiutangModel> = emptyList(),
    val totalSum: Double = 0.0,
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf(
        "Hari Ini",
        "Kemarin",
        "Minggu Ini",
        "Bulan Ini",
        "Tahun Ini",
        "Custom"
    ),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val currentPage: Int = 1,
    val totalPages: Int = 1,

    // UI Interaction & Feedback State
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
    val focusTarget: FocusTarget? = null,
    val authState: AuthState = AuthState(),

    ) {
    /**
     * Order here is the declaration order only; nothing in this file moves focus from one target
     * to the next. A null focusTarget in the state means no field is asked to take focus.
     * NON_TUNAI names the field that isCardPayment shows, so a state that points focus at it while
     * isCardPayment is false points at a hidden field. Because the state is a data class, setting
     * the same target twice yields an equal snapshot.
     */
    enum class FocusTarget { KODE_CUSTOMER, JUMLAH, KETERANGAN, FAKTUR, NON_TUNAI }
}
