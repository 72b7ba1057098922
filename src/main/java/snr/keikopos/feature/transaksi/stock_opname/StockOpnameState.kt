package snr.keikopos.feature.transaksi.stock_opname

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.StockOpnameModel

/**
 * Immutable UI state for stock opname; every default here is the state shown before any data
 * loads.
 */
data class StockOpnameState(

    // =========================
    // DATA STOCK OPNAME UTAMA
    // =========================
    val opname: StockOpnameModel = StockOpnameModel("", ""),

    // =========================
    // HISTORY
    // =========================
    val listHistory: List<StockOpnameModel> = emptyList(),

    // =========================
    // MASTER DATA
    // =========================
    /** Daftar lokasi */
    val listLokasi: List<LokasiModel> = emptyList(),
    /** Lokasi yang sedang aktif/terpilih untuk SO */
    val selectedLokasi: String? = null,

    // =========================
    // UI STATE
    // =========================
    val kodeBarang: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,

    // History filter state
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val totalPages: Int = 1,

    val focusTarget: FocusTarget? = null,

    // auth
    val authState: AuthState = AuthState()
) {
    /**
     * Target untuk auto focus.
     */
    enum class FocusTarget {
        /**
         * Consumers should reset focusTarget to null after focusing, or the same target cannot
         * retrigger.
         */
        KODE_BARANG,    // Focus ke field kode barang
        SEKARANG,       // Focus ke field Sekarang
        KETERANGAN      // Focus ke field keterangan
    }
}
