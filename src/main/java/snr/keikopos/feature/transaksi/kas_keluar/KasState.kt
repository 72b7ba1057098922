package snr.keikopos.feature.transaksi.kas_keluar

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AkunModel
import snr.keikopos.models.KasModel

/** State of the cash out and cash in screens: the entry being written and the history beside it. */
data class KasState(
    val isSaving: Boolean = false,
    val kas: KasModel = KasModel(),
    val isEdit: Boolean = false,
    val akunList: List<AkunModel> = emptyList(),
    val showAkunPicker: Boolean = false,
    val historyList: List<KasModel> = emptyList(),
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
