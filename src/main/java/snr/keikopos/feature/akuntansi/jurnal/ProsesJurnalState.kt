/*
 * Immutable state for a journal processing run: progress, processed and error counts with
 * messages, an optional toast, and a start/end date range.
 */
package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.global.ToastLevel

/**
 * todayDateStr() runs for every instance built without dates, while copy() keeps the current dates
 * unless they are passed.
 */
data class ProsesJurnalState(
    // Status Proses
    val isProcessing: Boolean = false,
    val isCompleted: Boolean = false,
    val progress: Float = 0f,
    val progressMessage: String = "",
    val processedCount: Int = 0,
    val errorCount: Int = 0,
    val errors: List<String> = emptyList(),

    // Toast
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,

    // Date range (optional)
    val startDate: String = todayDateStr(),
    val endDate: String = todayDateStr(),
)
