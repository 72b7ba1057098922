package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import java.time.LocalDate

/** Today as "yyyy-MM-dd". */
fun todayDateStr(): String = LocalDate.now().toString()

/**
 * Journal processing (Proses Jurnal): posts the journals of the transactions of a date range
 * through the connected accounts, or cancels the journals posted for it.
 */
class ProsesJurnalViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    private val repository get() = repositorySwitcher.jurnalRepository

    var state by mutableStateOf(ProsesJurnalState())
        private set

    fun onStartDateChanged(date: String) {
        state = state.copy(startDate = date.take(10), isCompleted = false)
    }

    fun onEndDateChanged(date: String) {
        state = state.copy(endDate = date.take(10), isCompleted = false)
    }

    private fun rangeError(): String? = when {
        state.startDate.isBlank() || state.endDate.isBlank() -> "Tanggal harus diisi"
        state.startDate > state.endDate -> "Tanggal awal melebihi tanggal akhir"
        else -> null
    }

    fun prosesJurnal() {
        if (state.isProcessing) return
        rangeError()?.let { return toast(it, ToastLevel.Warning) }
        state = state.copy(isProcessing = true, isCompleted = false, progress = 0f, processedCount = 0, errorCount = 0, errors = emptyList())
        scope.launch {
            try {
                val result = repository.prosesJurnal(state.startDate, state.endDate, sessionManager.userId) { done, total, message ->
                    state = state.copy(progress = if (total == 0) 1f else done.toFloat() / total, progressMessage = message)
                }
                scope.launch { runCatching { repository.uploadUnsynced() } }
                state = state.copy(
                    isCompleted = true, processedCount = result.processed, errorCount = result.errors.size, errors = result.errors,
                    toastMessage = "Proses jurnal selesai: ${result.processed} transaksi" +
                        if (result.errors.isEmpty()) "" else ", ${result.errors.size} gagal",
                    toastLevel = if (result.errors.isEmpty()) ToastLevel.Success else ToastLevel.Warning
                )
            } catch (e: Exception) {
                toast("Gagal memproses jurnal: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isProcessing = false)
            }
        }
    }

    /** Deletes the journals processing posted for the range; manual journals stay. */
    fun batalkanJurnalAuto() {
        if (state.isProcessing) return
        rangeError()?.let { return toast(it, ToastLevel.Warning) }
        scope.launch {
            try {
                val lines = repository.batalkanJurnalAuto(state.startDate, state.endDate)
                scope.launch { runCatching { repository.uploadUnsynced() } }
                state = state.copy(isCompleted = false, processedCount = 0, errorCount = 0, errors = emptyList(), progress = 0f)
                toast("Jurnal auto dibatalkan ($lines baris)", ToastLevel.Success)
            } catch (e: Exception) {
                toast("Gagal membatalkan jurnal: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }
}
