package snr.keikopos.feature.transaksi.biaya_operasional

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.BiayaOperasionalModel

/** State of the operational cost screen: the cost being written, the cost types and the history. */
data class BiayaOperasionalState(
    val isSaving: Boolean = false,
    val biaya: BiayaOperasionalModel = BiayaOperasionalModel(),
    val jenisBiayaList: List<BiayaModel> = emptyList(),
    val jenisBiayaSearch: String = "",
    val historyList: List<BiayaOperasionalModel> = emptyList(),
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
    val authState: AuthState = AuthState()
)
